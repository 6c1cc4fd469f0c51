/*
 * Wires the loud-noise alert feature into the UI. It starts the watcher on the app-wide scope and
 * builds the PendingIntents for notification taps. It also turns an incoming activity intent back
 * into a prefilled report preset. The tap intents carry an action that presetFrom later resolves,
 * first through ReportTap, then through LoudAlertIntent. The composable helper asks for
 * notification permission before running a follow-up action.
 */
package ch.elmera.app.ui

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import ch.elmera.app.AppContainer
import ch.elmera.app.alert.LoudAlertIntent
import ch.elmera.app.alert.LoudAlertNotifier
import ch.elmera.app.alert.LoudAlertWatcher
import ch.elmera.app.alert.ReportTap
import ch.elmera.app.service.NotificationTap

/** Warn-Verdrahtung der App: Watcher, Notification-Taps und Meldungs-Presets. */
object LoudAlerts {
    /** Master-Schalter für die Warn-Funktion. */
    const val AVAILABLE: Boolean = true

    /** Startet den Warn-Watcher auf dem App-Scope. */
    fun start(context: Context, container: AppContainer) {
        // The application context is passed so the long-lived watcher does not hold on to a
        // caller's Activity.
        LoudAlertWatcher.start(
            container.appScope,
            container.live,
            LoudAlertNotifier(context.applicationContext),
        )
    }

    /** Tap-Intents der Notification auflösen; `null` = nichts zu tun. */
    fun reportTap(
        context: Context,
        running: Boolean,
        unterwegs: Boolean,
        moving: Boolean,
    ): NotificationTap? {
        // ReportTap decides from the three flags whether a tap is offered at all. Without one, the
        // notification gets no tap.
        val tap = ReportTap.forState(running, unterwegs, moving) ?: return null
        // SINGLE_TOP lets a running MainActivity receive the intent in onNewIntent instead of
        // stacking a new instance. NEW_TASK is needed because the PendingIntent may fire from
        // outside an activity.
        val intent = Intent(context, MainActivity::class.java)
            .setAction(tap.action)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        // FLAG_UPDATE_CURRENT replaces any existing PendingIntent with the same request code. An
        // explicit mutability flag is required on Android 12 and later.
        val pi = PendingIntent.getActivity(
            context, tap.requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // One PendingIntent serves both the content tap and the button. Each slot is filled only
        // when the tap enables it.
        return NotificationTap(
            null,
            if (tap.contentTap) pi else null,
            if (tap.button) pi else null,
            ReportTap.BUTTON,
        )
    }

    /** Aktions-Intent → vorausgefüllter Meldungs-Preset.
     *  `null` = nur normal öffnen. */
    fun presetFrom(intent: Intent?, tapMs: Long = System.currentTimeMillis()): ReportPreset? {
        if (intent == null) return null
        // Report-tap actions win. Only when ReportTap gives no preset is the alert intent
        // inspected.
        ReportTap.preset(intent.action, tapMs)?.let { return it }
        // A missing event-time extra arrives as 0L.
        return LoudAlertIntent.preset(
            intent.action,
            intent.getLongExtra(LoudAlertIntent.EXTRA_EVENT_MS, 0L),
            intent.getStringExtra(LoudAlertIntent.EXTRA_CATEGORY),
        )
    }

    /**
     * Liefert eine Aktion, die die Notification-Berechtigung nachfragt, falls sie fehlt,
     * und danach [then] ausführt; vor Tiramisu gleich [then].
     */
    @Composable
    fun rememberUnterwegsPermission(then: () -> Unit): () -> Unit {
        val context = LocalContext.current
        // The launcher callback reads the latest then through this state, even after
        // recompositions have passed a new lambda.
        val next by rememberUpdatedState(then)
        // A denial just leaves notifications off.
        val launcher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { next() }
        // The returned lambda is rebuilt only when the context or launcher changes, so callers get
        // a stable action.
        return remember(context, launcher) {
            {
                // POST_NOTIFICATIONS is a runtime permission only from API 33. Older devices, or
                // an already granted permission, go straight to next().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(
                        context, Manifest.permission.POST_NOTIFICATIONS,
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // The result callback above runs next() whether or not the user grants the
                    // permission.
                    launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else next()
            }
        }
    }
}
