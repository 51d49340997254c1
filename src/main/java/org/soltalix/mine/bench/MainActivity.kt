/*
 * Builds a one-screen interface in code, runs a Measurement on a background thread when the button
 * is tapped, and shows its progress and final JSON. The worker's callbacks pass their text to
 * runOnUiThread, so views are only touched on the main thread. The running flag and the disabled
 * button stop a second run from starting while one is in progress. Each run writes a timestamped
 * file and overwrites last.json, which onCreate reads back so an earlier result can still be
 * copied.
 */
package org.soltalix.mine.bench

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File

@Suppress("SetTextI18n")
class MainActivity : Activity() {

    private val purple = Color.parseColor("#262451")
    private val cream = Color.parseColor("#fff3e4")
    private val amber = Color.parseColor("#ffc977")

    private lateinit var medium: Typeface
    private lateinit var regular: Typeface

    private lateinit var measure: Button
    private lateinit var copy: Button
    private lateinit var status: TextView
    private lateinit var lines: TextView
    private lateinit var json: TextView

    /**
     * This is the JSON document the copy button puts on the clipboard. It stays null until a run
     * ends or last.json is loaded, and while it is null copyResults does nothing.
     */
    private var result: String? = null
    /**
     * Set in start and cleared only inside the worker's final runOnUiThread block, so it is read
     * and written on the main thread.
     */
    private var running = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = purple
        window.navigationBarColor = purple
        // The fonts must load before any text() call, because the views take them as typefaces.
        regular = jost(400)
        medium = jost(600)

        val pad = dp(20)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, dp(28), pad, dp(28))
        }

        root += text("MINE Arcade", 14f, regular, 0.7f)
        root += text("How fast does this phone mine?", 26f, medium).apply {
            setPadding(0, dp(4), 0, dp(12))
        }

        root += text(
            "Measures the work mining asks of a phone: squarings modulo a 2048-bit " +
                    "number, in this app's native code. It takes about two minutes " +
                    "and works the phone hard. Unplug the charger and close other " +
                    "apps first. The screen stays on while it runs. Nothing leaves " +
                    "the phone: the results stay here until you copy them.",
            15f, regular, 0.85f,
        )

        measure = Button(this).apply {
            text = "Measure this phone"
            isAllCaps = false
            typeface = medium
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            setTextColor(purple)
            // A stroke colour of 0 skips the outline, so this button is a filled amber shape.
            background = rounded(amber, 0)
            setOnClickListener { start() }
        }
        root.addView(measure, measure.lp(topMargin = dp(20), height = dp(56)))

        status = text("", 15f, regular).apply { setPadding(0, dp(14), 0, dp(6)) }
        root += status

        lines = text("", 15f, regular).apply {
            setLineSpacing(0f, 1.25f)
            setTextIsSelectable(true)
        }
        root += lines

        copy = Button(this).apply {
            text = "Copy results"
            isAllCaps = false
            typeface = medium
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTextColor(cream)
            // A fill of 0 is transparent, so this button is drawn as a cream outline only.
            background = rounded(0, cream)
            isEnabled = false
            alpha = 0.4f
            setOnClickListener { copyResults() }
        }
        root.addView(copy, copy.lp(topMargin = dp(16), height = dp(48)))

        json = text("", 12f, Typeface.MONOSPACE, 0.8f).apply {
            setTextIsSelectable(true)
            setPadding(0, dp(12), 0, 0)
        }
        root += json

        val scroll = ScrollView(this).apply {
            setBackgroundColor(purple)
            isFillViewport = true
            addView(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Pads the scroll view by the system bar insets so content is not drawn under them.
            // The insets are returned unconsumed.
            setOnApplyWindowInsetsListener { view, insets ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val bars = insets.getInsets(WindowInsets.Type.systemBars())
                    view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                } else {
                    @Suppress("DEPRECATION")
                    view.setPadding(
                        insets.systemWindowInsetLeft, insets.systemWindowInsetTop,
                        insets.systemWindowInsetRight, insets.systemWindowInsetBottom,
                    )
                }
                insets
            }
        }
        setContentView(scroll)

        // Restores the previous run's document after a restart, so Copy works without measuring
        // again.
        lastFile()?.takeIf { it.exists() }?.let {
            result = it.readText()
            json.text = "Last result (${it.absolutePath}):\n$result"
            enableCopy()
        }
    }

    private fun start() {
        if (running) return
        running = true
        measure.isEnabled = false
        measure.alpha = 0.5f
        lines.text = ""
        json.text = ""
        // Stays set until the worker's final UI block clears it.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        status.text = "Measuring. The screen stays on until it is done; keep this app in front."

        Thread({
            // Catching Throwable means doc always holds a string, so the files are written and the
            // UI is reset even when the measurement fails.
            val doc = try {
                Measurement(this,
                    { s -> runOnUiThread { status.text = "$s\nThe screen stays on until it is done." } },
                    { s -> runOnUiThread { lines.append("• $s\n") } },
                ).run().toString()
            } catch (t: Throwable) {
                // Minimal JSON error document; double quotes are swapped for single ones.
                "{\"error\":\"" + t.toString().replace("\"", "'") + "\"}"
            }

            // The millisecond timestamp gives each run its own file. The write happens on the
            // worker thread.
            val file = File(filesDir, "mine-bench-${System.currentTimeMillis()}.json").apply {
                writeText(doc)
            }
            // Overwrites last.json with the same document, which onCreate reads on the next
            // launch.
            lastFile()?.writeText(doc)

            // Controls are reset only after both files are written, so a new run cannot start
            // while writing is still under way.
            runOnUiThread {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                running = false
                measure.isEnabled = true
                measure.alpha = 1f
                result = doc
                status.text = "Done. Tap Copy results and paste them back to us. " +
                        "Saved as ${file.absolutePath}"
                json.text = doc
                enableCopy()
            }
        }, "measure").start()
    }

    private fun copyResults() {
        // Returns silently when there is no document yet.
        val doc = result ?: return
        getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("MINE phone measurement", doc))
        Toast.makeText(this, "Copied. Paste it into a message to us.", Toast.LENGTH_LONG).show()
    }

    private fun enableCopy() {
        copy.isEnabled = true
        copy.alpha = 1f
    }

    /**
     * The filesDir null check makes the callers' safe-call skip the file instead of failing.
     */
    private fun lastFile(): File? = filesDir?.let { File(it, "last.json") }

    /**
     * Loads the variable font at the weight given on its 'wght' axis. Any exception, such as a
     * missing asset, falls back to Typeface.DEFAULT.
     */
    private fun jost(weight: Int): Typeface = try {
        Typeface.Builder(assets, "fonts/Jost.ttf")
            .setFontVariationSettings("'wght' $weight")
            .build()
    } catch (_: Exception) {
        Typeface.DEFAULT
    }

    /**
     * The alpha value dims secondary text; for example, the heading label uses 0.7.
     */
    private fun text(s: String, sp: Float, face: Typeface, alpha: Float = 1f): TextView =
        TextView(this).apply {
            text = s
            typeface = face
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
            setTextColor(cream)
            this.alpha = alpha
            gravity = Gravity.START
        }

    /**
     * Lets onCreate write root += view to append a child with default layout parameters.
     */
    private operator fun LinearLayout.plusAssign(view: View) = addView(view)

    /**
     * Full width with a fixed pixel height and a top margin, used for both buttons.
     */
    private fun View.lp(topMargin: Int, height: Int) = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, height,
    ).also { it.topMargin = topMargin }

    private fun rounded(fill: Int, stroke: Int): GradientDrawable = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = dp(12).toFloat()
        if (stroke != 0) setStroke(dp(1), stroke)
    }

    /**
     * Converts dp to pixels and truncates the result. For example, 20 dp at density 2.75 gives 55
     * px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
