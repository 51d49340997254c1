/*
 * Runs a fixed benchmark sequence against the native core and returns one JSON report, sending
 * progress text to say and summary lines to line. The steps run in order: device data and a first
 * battery reading, native info and self-check, then a 2 s calibration of each arithmetic path. The
 * fastest path that passed self-check is then used for a 10 s single-core rate, one piece, twelve
 * 5 s sustained windows, and a 10 s run on all big cores at once. Each native call returns a JSON
 * string that is parsed and stored under its own key, and a second battery reading closes the
 * report.
 */
package org.soltalix.mine.bench

import android.content.Context
import android.os.Build
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class Measurement(
    private val ctx: Context,
    private val say: (String) -> Unit,
    private val line: (String) -> Unit,
) {
    /** Runs the full measurement sequence. Blocks; never call from the UI thread. */
    fun run(): JSONObject {
        val out = JSONObject().put("app", "mine-bench").put("version", "0.1.0").put("when", utcNow())
        val cpus = Cpus.all()
        val big = Cpus.big(cpus)
        // Falls back to -1 when no cores are listed, and that id is then passed as the cpu to
        // every single-core run.
        val fastestId = cpus.maxByOrNull { it.maxKhz }?.id ?: -1
        out.put("device", deviceJson(cpus, big))
        line("Phone: ${Build.MANUFACTURER} ${Build.MODEL} · SoC ${socName()} · Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        line("Cores: ${cpus.size}, of which big: ${big.size} (${big.joinToString(",") { "${it.id}" }}); fastest core: $fastestId")

        val b0 = Battery.read(ctx)
        out.put("battery_before", b0.toJson())

        val info = JSONObject(Native.info())
        out.put("core", info)
        // The paths array must not be empty, because paths.first() below would throw otherwise.
        val paths = info.getJSONArray("paths").let { a -> (0 until a.length()).map { a.getString(it) } }

        say("Checking every arithmetic path against the chain…")
        val self = JSONObject(Native.selfCheck(4097))
        out.put("self_check", self)
        val all = self.optBoolean("all")
        line(if (all) "Self-check: every path gives the chain's output (${self.optInt("vectors")} vectors)"
        else "Self-check FAILED: ${self.optJSONObject("paths")}. Numbers below are not valid.")

        val cal = JSONArray()
        var best: String? = null
        var bestRate = -1.0
        for (p in paths) {
            say("Trying the $p arithmetic for 2 s…")
            val r = JSONObject(Native.rate(p, 2000, fastestId, 0))
            cal.put(r)
            // A path that is absent from the self-check map counts as failed, so it can never
            // become best.
            val ok = self.optJSONObject("paths")?.optBoolean(p) ?: false
            if (ok && r.getDouble("per_second") > bestRate) { bestRate = r.getDouble("per_second"); best = p }
        }
        // If no path passed self-check, the first listed path is used anyway.
        val path = best ?: paths.first()
        out.put("calibration", cal).put("path", path)
        line("Arithmetic, 2 s each: ${(0 until cal.length()).joinToString(", ") { val o = cal.getJSONObject(it); "${o.getString("path")} ${fmt(o.getDouble("per_second"))}/s" }}. Using $path.")

        say("One core, 10 s…")
        val single = JSONObject(Native.rate(path, 10_000, fastestId, 0))
        out.put("single", single)
        line("Squarings a second, one core, 10 s: ${fmt(single.getDouble("per_second"))} (core ${single.opt("cpu")}, pinned ${single.optBoolean("pinned")})")

        say("One piece…")
        val piece = JSONObject(Native.piece(path, 0))
        out.put("piece", piece)
        // A value other than true or false, including a missing key, means there is no reference
        // output.
        val cmp = when (piece.opt("matches_chain")) {
            true -> "output matches the chain"; false -> "OUTPUT DOES NOT MATCH THE CHAIN"; else -> "no reference for this size"
        }
        line("One piece, ${fmt(piece.getDouble("squarings"))} squarings: ${"%.2f".format(Locale.US, piece.getDouble("seconds"))} s; $cmp")

        val sust = JSONArray()
        // Twelve 5 s windows cover 60 s, and the progress text shows the seconds already done: 0,
        // 5, … 55.
        for (i in 1..12) {
            say("Sustained, one core: ${(i - 1) * 5} of 60 s…")
            val r = JSONObject(Native.rate(path, 5_000, fastestId, 0))
            sust.put(r.getDouble("per_second").toLong())
        }
        out.put("sustained_5s", sust)
        // A ratio below 1 means the last window was slower; for example, a first window of
        // 1,000,000 and a last of 900,000 gives 0.90. If the first window is 0, the division gives
        // Infinity or NaN.
        val first = sust.getLong(0).toDouble(); val last = sust.getLong(11).toDouble()
        line("Sustained 60 s, one core, each 5 s: ${(0 until 12).joinToString(" ") { fmtK(sust.getLong(it).toDouble()) }}; last ÷ first ${"%.2f".format(Locale.US, last / first)}")

        say("All ${big.size} big cores together, 10 s…")
        val multi = arrayOfNulls<String>(big.size)
        // Starts one thread per big core, each pinned to that core's id. Stream numbers start at
        // 1, while the single-core runs use 0. Each thread writes only its own slot, and join
        // makes every write visible before the results are read.
        big.mapIndexed { i, c ->
            Thread { multi[i] = Native.rate(path, 10_000, c.id, i + 1) }.also { it.start() }
        }.forEach { it.join() }
        // A slot left null becomes an empty object, so it adds 0 to the total.
        val perThread = JSONArray(multi.map { JSONObject(it ?: "{}") })
        val total = (0 until perThread.length()).sumOf { perThread.getJSONObject(it).optDouble("per_second", 0.0) }
        out.put("multi", JSONObject().put("threads", big.size).put("total_per_second", total.toLong()).put("per_thread", perThread))
        // maxOf prevents division by zero when there are no big cores.
        line("All ${big.size} big cores together, 10 s: ${fmt(total)}/s (${fmt(total / maxOf(1, big.size))} each)")

        val b1 = Battery.read(ctx)
        out.put("battery_after", b1.toJson())
        val before = b0.celsius?.let { "%.1f °C".format(Locale.US, it) } ?: "?"
        val after = b1.celsius?.let { "%.1f °C".format(Locale.US, it) } ?: "?"
        val lv0 = b0.level ?: "?"; val lv1 = b1.level ?: "?"
        // A charging flag at either reading marks the whole run.
        val wasCharging = (b0.charging == true || b1.charging == true)
        line("Battery: $before before, $after after; level $lv0% → $lv1%" + if (wasCharging) "; CHARGING (unplug and run again)" else "")
        out.put("finished", utcNow())
        return out
    }
}
