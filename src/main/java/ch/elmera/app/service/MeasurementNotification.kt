package ch.elmera.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import ch.elmera.app.R
import kotlin.math.roundToInt

/** The measurement notification's channel, its own tap action and its level line. */
object MeasurementNotification {
    const val CHANNEL = "measurement"

    /** The content tap of the notification: opens the Messen tab. */
    const val ACTION_SHOW_MEASURE = "ch.elmera.app.action.SHOW_MEASURE"

    fun showsMeasure(action: String?): Boolean = action == ACTION_SHOW_MEASURE

    /** "62 dB(A) in der letzten Minute", marked when uncalibrated or silenced, with the tap's [note]. */
    fun text(laeq: Double, calibrated: Boolean, micSilenced: Boolean, note: String?): String = buildString {
        append("${laeq.roundToInt()} dB(A) in der letzten Minute")
        if (!calibrated) append(" (Richtwert)")
        if (micSilenced) append(" · Mikrofon stumm")
        note?.let { append(" · ").append(it) }
    }

    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CHANNEL) != null) return
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, context.getString(R.string.notif_channel_name), NotificationManager.IMPORTANCE_LOW)
                .apply { description = context.getString(R.string.notif_channel_desc) },
        )
    }
}
