package org.soltalix.mine.bench

/** A CPU core id and its maximum frequency in kHz as read from sysfs (-1 if unreadable). */
data class Cpu(val id: Int, val maxKhz: Long)
