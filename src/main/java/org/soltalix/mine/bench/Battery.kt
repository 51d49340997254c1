/*
 * Reads battery state once and reports it as JSON. Registering a null receiver for the sticky
 * ACTION_BATTERY_CHANGED broadcast returns its last intent without listening further. The intent's
 * extras become Celsius, a percentage and a charging flag, and each stays null when its extra is
 * missing.
 */
package org.soltalix.mine.bench

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import org.json.JSONObject

/** Snapshot of battery state read from the sticky ACTION_BATTERY_CHANGED broadcast. */
data class Battery(
    val celsius: Double?,
    val level: Int?,
    val charging: Boolean?,
) {
    /**
     * Null fields become JSONObject.NULL, so all three keys appear in the output even when a value
     * is unknown.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("celsius", celsius ?: JSONObject.NULL)
        .put("level", level ?: JSONObject.NULL)
        .put("charging", charging ?: JSONObject.NULL)

    companion object {
        fun read(ctx: Context): Battery {
            val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 a registration must state an export flag.
                ctx.registerReceiver(null, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                ctx.registerReceiver(null, filter)
            } ?: return Battery(null, null, null)

            // Int.MIN_VALUE marks a missing extra. The temperature arrives in tenths of a degree,
            // so 285 becomes 28.5.
            val tempTenths = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)

            // Level uses integer division: level 45 on scale 50 gives 90. A FULL status counts as
            // charging.
            return Battery(
                celsius = if (tempTenths == Int.MIN_VALUE) null else tempTenths / 10.0,
                level = if (level >= 0 && scale > 0) (level * 100) / scale else null,
                charging = if (status < 0) null
                    else status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL,
            )
        }
    }
}
