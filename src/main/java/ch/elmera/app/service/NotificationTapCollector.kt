/*
 * Refreshes the foreground notification each time the trigger flow emits. Each emission reads the
 * live state, asks LoudAlerts for a tap and stores it on the service. It reposts only when the
 * cadence reports a mode or action change and alertOpen is false, and it skips everything once the
 * service is stopping.
 */
package ch.elmera.app.service

import android.app.NotificationManager
import ch.elmera.app.container
import ch.elmera.app.ui.LoudAlerts
import kotlinx.coroutines.flow.FlowCollector

internal class NotificationTapCollector(
    private val service: MeasurementService,
) : FlowCollector<Boolean> {
    /**
     * The emitted value is unused; each emission only triggers a fresh evaluation.
     */
    override suspend fun emit(value: Boolean) {
        val state = service.container.live.value
        val tap = LoudAlerts.reportTap(service, state.running, state.unterwegs, state.moving)
        // The service lock is the one stopServiceIfIdle checks, so a stop already under way
        // prevents a repost.
        synchronized(service) {
            if (service.stopping) return
        }
        val tapKey = tap?.text != null
        // Holding the cadence lock makes storing the tap and both change checks one step for any
        // other code that locks cadence.
        synchronized(service.cadence) {
            val link = tap?.intent != null
            val resolve = tap?.button != null
            service.currentTap = tap
            val modeChanged = service.cadence.modeChanged(tapKey)
            val actionsChanged = service.cadence.tapChanged(link, resolve)
            // Only repost when the notification's mode or its actions actually changed.
            if (!modeChanged && !actionsChanged) return
            if (service.cadence.alertOpen(System.currentTimeMillis())) return
            // The text falls back from the tap's text to a summary of the LAeq reading, and to a
            // fixed starting message before any reading exists.
            val text =
                tap?.text
                    ?: state.laeq60sDb?.let { laeq ->
                        MeasurementNotification.text(laeq, state.calibrated, state.micSilenced, service.tap.notificationNote)
                    }
                    ?: "Messung startet …"
            // Reposting with the same id replaces the earlier notification.
            service.getSystemService(NotificationManager::class.java)
                .notify(MeasurementService.NOTIFICATION_ID, service.notification(text, tap))
        }
    }
}
