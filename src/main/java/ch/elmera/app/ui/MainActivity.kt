package ch.elmera.app.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import ch.elmera.app.service.MeasurementNotification
import ch.elmera.chart.ElmeRaTheme

/** Single-Activity-Host der App. */
class MainActivity : ComponentActivity() {
    /** Vorausgefüllter Meldungs-Preset aus einem Notification-Tap. */
    private var alertPreset by mutableStateOf<ReportPreset?>(null)

    /** Zähler, der bei jedem Mess-Notification-Tap erhöht wird. */
    private var showMeasure by mutableStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Skipped on recreation so the launch intent is not evaluated a second time.
        if (savedInstanceState == null) takeAlert(intent)
        setContent {
            ElmeRaTheme {
                val preset = alertPreset
                // Keyed on the activity so AppRoot receives a stable callback.
                val dismiss = remember(this) { { alertPreset = null } }
                AppRoot(preset, dismiss, showMeasure)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // With SINGLE_TOP, notification taps reach the running activity here.
        takeAlert(intent)
    }

    private fun takeAlert(intent: Intent?) {
        if (MeasurementNotification.showsMeasure(intent?.action)) {
            // A counter changes on every tap, so repeated taps are each seen.
            showMeasure += 1
            // Intent zurücksetzen, damit er nicht erneut ausgewertet wird.
            setIntent(Intent(this, MainActivity::class.java))
            return
        }

        val preset = LoudAlerts.presetFrom(intent) ?: return
        alertPreset = preset
        // Replacing the intent keeps a later read from finding the alert action again.
        setIntent(Intent(this, MainActivity::class.java))
    }
}
