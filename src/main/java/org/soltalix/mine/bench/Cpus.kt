package org.soltalix.mine.bench

import java.io.File

object Cpus {
    fun all(): List<Cpu> {
        val ids = (0 until Runtime.getRuntime().availableProcessors().coerceAtLeast(1))
            .toMutableList()
        // Prefer the cores sysfs enumerates; fall back to availableProcessors()
        // when none are found there.
        val base = File("/sys/devices/system/cpu")
        // Only entries named exactly cpu<number> count, so cpufreq and cpuidle are skipped.
        base.listFiles()?.mapNotNull { f ->
            val m = Regex("cpu(\\d+)").matchEntire(f.name)
            m?.groupValues?.get(1)?.toInt()
        }?.takeIf { it.isNotEmpty() }?.let { ids.clear(); ids.addAll(it.sorted()) }

        return ids.map { id -> Cpu(id, readLong("/sys/devices/system/cpu/cpu$id/cpufreq/cpuinfo_max_freq")) }
    }

    /**
     * CPUs faster than the slowest ones: the big cores on big.LITTLE. Falls back
     * to all CPUs when any frequency is unreadable or all frequencies are equal.
     */
    fun big(all: List<Cpu>): List<Cpu> {
        if (all.any { it.maxKhz <= 0 } || all.isEmpty()) return all
        // With cores at 1800000 and 2400000 kHz, only the 2400000 ones are returned.
        val slowest = all.minOf { it.maxKhz } // start above the smallest cluster
        val bigger = all.filter { it.maxKhz > slowest }
        return bigger.ifEmpty { all }
    }

    /**
     * A missing or non-numeric file yields -1, which makes big() return every CPU.
     */
    private fun readLong(path: String): Long = try {
        File(path).readText().trim().toLong()
    } catch (_: Exception) {
        -1L
    }
}
