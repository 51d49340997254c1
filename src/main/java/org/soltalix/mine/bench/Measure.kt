/*
 * Builds the device description and formatting helpers for a benchmark report. socName picks a
 * readable SoC name, deviceJson packs Build fields and per-core data into JSON, and utcNow
 * produces UTC timestamps. Both socName and deviceJson read /proc/cpuinfo through cpuinfoHardware,
 * which turns any read failure into null.
 */
package org.soltalix.mine.bench

import android.os.Build
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

fun socName(): String {
    // Build.SOC_* names the SoC on Android 12+; otherwise fall back to /proc/cpuinfo, then HARDWARE/BOARD.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val m = Build.SOC_MANUFACTURER
        val s = Build.SOC_MODEL
        if (s.isNotBlank() && s != Build.UNKNOWN) return "$m $s".trim()
    }
    return cpuinfoHardware() ?: "${Build.HARDWARE} / ${Build.BOARD}"
}

/**
 * A new formatter is built on each call and set to UTC, so the literal 'Z' suffix matches the time
 * printed.
 */
fun utcNow(): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date())

fun deviceJson(cpus: List<Cpu>, big: List<Cpu>): JSONObject = JSONObject().apply {
    put("manufacturer", Build.MANUFACTURER)
    put("model", Build.MODEL)
    put("device", Build.DEVICE)
    put("hardware", Build.HARDWARE)
    put("board", Build.BOARD)
    put("android", Build.VERSION.RELEASE)
    put("sdk", Build.VERSION.SDK_INT)
    put("abis", JSONArray(Build.SUPPORTED_ABIS.toList()))
    // Each core becomes a two-element array of its id and maxKhz, for example [7, 3000000].
    put("cores", JSONArray(cpus.map { JSONArray(listOf(it.id, it.maxKhz)) }))
    put("big_cores", JSONArray(big.map { it.id }))
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        put("soc_manufacturer", Build.SOC_MANUFACTURER)
        put("soc_model", Build.SOC_MODEL)
    }
    cpuinfoHardware()?.let { put("cpuinfo_hardware", it) }
}

/**
 * Returns the text after the first colon of the first line starting with "Hardware", or null if
 * there is no such line or the file can't be read.
 */
private fun cpuinfoHardware(): String? = try {
    File("/proc/cpuinfo").readLines()
        .firstOrNull { it.startsWith("Hardware") }?.substringAfter(':')?.trim()
} catch (e: Exception) {
    null
}

/**
 * The value is truncated before grouping, so 1234567.9 prints as "1,234,567".
 */
fun fmt(x: Double): String = "%,d".format(Locale.US, x.toLong())
/**
 * Scales to thousands with no decimals, so 12400.0 prints as "12k".
 */
fun fmtK(x: Double): String = "%.0fk".format(Locale.US, x / 1000)
