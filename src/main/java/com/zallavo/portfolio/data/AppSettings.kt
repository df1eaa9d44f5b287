package com.zallavo.portfolio.data

import android.content.Context
import kotlin.math.roundToLong

class AppSettings(context: Context) {

    /**
     * All settings live in one private preferences file. Each setter commits with apply(), which
     * updates memory at once and writes to disk later.
     */
    private val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    /**
     * Defaults to true, so notifications are on until the user turns them off.
     */
    var notificationsEnabled: Boolean
        get() = prefs.getBoolean("notifications_enabled", true)
        set(value) = prefs.edit().putBoolean("notifications_enabled", value).apply()

    // Percent change that triggers a notification (e.g. 5f = 5%)
    var notificationThresholdPercent: Float
        get() = prefs.getFloat("notification_threshold", 5f)
        set(value) = prefs.edit().putFloat("notification_threshold", value).apply()

    // Last known total USD value
    var lastKnownTotal: Float
        get() = prefs.getFloat("last_known_total", 0f)
        set(value) = prefs.edit().putFloat("last_known_total", value).apply()

    // Rounded to whole cents and persisted as a fixed-point Long.
    var highWatermarkTotal: Double
        get() = prefs.getLong("high_watermark_total_cents", 0L) / 100.0
        set(value) = prefs.edit()
            .putLong("high_watermark_total_cents", (value * 100).roundToLong())
            .apply()

    // A null or blank value removes the stored date
    var highWatermarkDate: String?
        get() = prefs.getString("high_watermark_date", null)
        set(value) {
            // One editor either removes the key or writes it. Storing a blank string is never
            // possible.
            prefs.edit().also {
                if (value.isNullOrBlank()) it.remove("high_watermark_date") else it.putString("high_watermark_date", value)
            }.apply()
        }

    /**
     * Reads 0 until a sync time has been stored.
     */
    var lastPlaidSync: Long
        get() = prefs.getLong("last_plaid_sync", 0L)
        set(value) = prefs.edit().putLong("last_plaid_sync", value).apply()
}
