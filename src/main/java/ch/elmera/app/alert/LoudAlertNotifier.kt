package ch.elmera.app.alert

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import ch.elmera.app.service.LiveEvent
import ch.elmera.app.service.MeasurementService
import ch.elmera.app.ui.MainActivity

/**
 * Lässt die «Sehr laut»-Meldung über den Messdienst anzeigen. Der Kanal wird beim ersten
 * Posten angelegt.
 */
class LoudAlertNotifier(private val context: Context) {

    private val nm: NotificationManager = context.getSystemService(NotificationManager::class.java)

    private fun ensureChannel() {
        // An existing channel is left as it is, so changing the name or importance here does not
        // affect devices where the channel already exists.
        if (nm.getNotificationChannel(CHANNEL) != null) return
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                LoudAlertRule.CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH,
            ).apply { description = "Meldung bei sehr lautem Verkehr, wenn unterwegs gemessen wird" },
        )
    }

    /**
     * Meldung zur Passage anzeigen. Ein Antippen öffnet die Hauptansicht mit der Meldungs-Sheet
     * der Passage. Schlägt das Posten fehl, bleibt es still.
     */
    fun show(e: LiveEvent) {
        // Every exception is swallowed, including a refused startService, for example when
        // starting services in the background is not allowed. The alert is then silently dropped.
        runCatching {
            ensureChannel()
            val intent = Intent(context, MainActivity::class.java).apply {
                action = LoudAlertIntent.ACTION
                putExtra(LoudAlertIntent.EXTRA_EVENT_MS, e.startEpochMs)
                putExtra(LoudAlertIntent.EXTRA_CATEGORY, e.category)
                // NEW_TASK is needed because context need not be an Activity. SINGLE_TOP hands the
                // intent to a MainActivity that is already on top instead of stacking a new one.
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // With the fixed REQUEST and FLAG_UPDATE_CURRENT, the extras of any earlier tap intent
            // are overwritten, so tapping an older alert opens the sheet for the newest passage.
            val tap = PendingIntent.getActivity(context, REQUEST, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // This class never posts anything itself. MeasurementService posts the notification
            // from the title, channel id and tap intent it is given.
            context.startService(
                Intent(context, MeasurementService::class.java)
                    .setAction(MeasurementService.ACTION_LOUD_ALERT)
                    .putExtra("alert_title", LoudAlertRule.title(e))
                    .putExtra("alert_channel", CHANNEL)
                    .putExtra("alert_tap", tap),
            )
        }
    }

    companion object {
        const val CHANNEL = "loud_alert"

        /** Fester Anforderungsschlüssel, damit eine neue Antippen-Absicht die bisherige ersetzt. */
        private const val REQUEST = 2
    }
}
