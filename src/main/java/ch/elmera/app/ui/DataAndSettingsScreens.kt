/*
 * Builds the settings screen and routes into the advanced screen. SettingsScreen owns the state:
 * it collects measurement counts, the live measurement state and the recalibrator state from the
 * app container, and it runs export and clearing in a coroutine scope tied to the composition. It
 * passes only plain values and callbacks to SettingsContent, which lays out the cards without
 * holding state of its own. The label constants let other code in the module reuse the same texts.
 */
package ch.elmera.app.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ch.elmera.app.data.Recalibrator
import ch.elmera.app.container
import ch.elmera.app.icons.AppIcons
import kotlinx.coroutines.launch

/**
 * Settings: the simple data/app controls plus an "Erweitert" door to [AdvancedScreen].
 */
@Composable
fun SettingsScreen(modifier: Modifier = Modifier, atCalibration: Boolean = false, onAtCalibration: () -> Unit = {}) {
    // Seeded from atCalibration and saved across configuration changes. While it is true, the
    // whole screen is swapped for AdvancedScreen.
    var advanced by rememberSaveable { mutableStateOf(atCalibration) }
    // When asked to open at the calibration step, open Erweitert there and acknowledge the request.
    var advancedAtCalibration by rememberSaveable { mutableStateOf(atCalibration) }
    // The initial values already cover the first composition. rememberSaveable ignores later
    // argument changes, so this effect handles atCalibration turning from false to true while the
    // screen is shown.
    LaunchedEffect(atCalibration) {
        if (atCalibration) {
            advanced = true
            advancedAtCalibration = true
            onAtCalibration()
        }
    }
    // The early return means none of the remember calls below run while AdvancedScreen is shown.
    // After going back, confirmClear and info therefore start fresh as false and null.
    if (advanced) {
        AdvancedScreen(
            onBack = {
                advanced = false
                advancedAtCalibration = false
            },
            modifier = modifier,
            openAtCalibration = advancedAtCalibration,
        )
        return
    }

    val context = LocalContext.current
    val container = context.container
    // remember keeps the same flow across recompositions instead of building a new query each
    // time. The count reads 0 until the first emission.
    val minutes by remember { container.measurements.minuteCount() }.collectAsStateWithLifecycle(initialValue = 0)
    val events by remember { container.measurements.eventCount() }.collectAsStateWithLifecycle(initialValue = 0)
    val live by container.live.collectAsStateWithLifecycle()
    val recal by container.recalibrator.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    var confirmClear by remember { mutableStateOf(false) }
    // Message shown in the data card, set after clearing.
    var info by remember { mutableStateOf<String?>(null) }
    // Clearing is only allowed while neither a measurement nor a recalibration is running.
    val recalibrating = recal is Recalibrator.State.Running
    // If a measurement is running, the row is disabled and its subtitle switches to
    // CLEAR_WHILE_RUNNING. If only a recalibration is running, the row is disabled but keeps
    // CLEAR_SUBTITLE.
    val canClear = !live.running && !recalibrating

    SettingsContent(
        minutes = minutes,
        events = events,
        running = live.running,
        canClear = canClear,
        info = info,
        onBattery = {
            // Open the battery optimization list, or the app's details page if that is unavailable.
            try {
                context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            } catch (_: ActivityNotFoundException) {
                // The inner catch swallows the second failure, so the tap does nothing when
                // neither settings page can be opened.
                try {
                    context.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.packageName, null),
                        ),
                    )
                } catch (_: ActivityNotFoundException) {
                }
            }
        },
        onExport = {
            scope.launch {
                // The coroutine runs in the composition's scope and is cancelled if SettingsScreen
                // leaves the composition.
                exportMeasurements(context, container)
            }
        },
        onClear = { confirmClear = true },

        onAdvanced = { advanced = true },
        modifier = modifier,
        headerContent = {},
        footerContent = {},
    )

    // Delete-all confirmation; calibrations are kept.
    if (confirmClear) {
        // The trailing lambda is the confirm action. It hides the dialog first, then starts the
        // clearing.
        DeleteConfirmDialog(
            "Alle Messungen löschen?",
            "Alle gespeicherten Messungen werden von diesem Gerät entfernt. Deine " +
                "Kalibrierungen bleiben erhalten.",
            onDismiss = { confirmClear = false },
        ) {
            confirmClear = false
            // info is set only after clearMeasurements returns, and it takes whatever string that
            // call yields.
            scope.launch { info = clearMeasurements(container, context) }
        }
    }

}

/**
 * The layout depends only on its parameters, so it can be rendered with fixed values. Cards appear
 * in this order: title, header slot, battery, data, about, privacy, footer slot, then the advanced
 * entry. The scroll state is remembered here unless a caller supplies one.
 */
@Composable
internal fun SettingsContent(
    minutes: Int,
    events: Int,
    running: Boolean,
    canClear: Boolean,
    info: String?,
    onBattery: () -> Unit,
    onExport: () -> Unit,
    onClear: () -> Unit,
    onAdvanced: () -> Unit,
    modifier: Modifier = Modifier,
    headerContent: @Composable () -> Unit = {},  // shown below the title
    footerContent: @Composable () -> Unit = {},  // shown below the Datenschutz card
    scrollState: ScrollState = rememberScrollState(),
) {
    Column(modifier.fillMaxWidth().verticalScroll(scrollState)) {
        ScreenTitle("Einstellungen")
        headerContent()
        SectionCard(
            title = "Lange messen",
            isDanger = true,
        ) {
            NavRow(
                "Akku-Optimierung ausschalten",
                AppIcons.battery,
                onClick = onBattery,
                subtitle = "Damit Android die Messung nicht stoppt.",
            )
        }
        SectionCard(title = "Deine Messungen", isDanger = true) {
            CardBlock { MeasurementSummary(minutes, events) }

            ActionRow(
                EXPORT_LABEL, AppIcons.download, onClick = onExport,
                subtitle = EXPORT_SUBTITLE,
            )

            ActionRow(
                CLEAR_LABEL, Icons.Outlined.Delete, onClick = onClear,
                subtitle = if (running) CLEAR_WHILE_RUNNING else CLEAR_SUBTITLE,
                isEnabled = canClear, isDanger = true,
            )
            // info may be null, which is its state before any clearing in this composition.
            CardBlock { InfoText(info) }
        }
        AboutAppCard()
        PrivacyCard()
        footerContent()

        SectionCard(isDanger = true) {
            NavRow(
                "Erweitert",
                AppIcons.tune,
                onClick = onAdvanced,
                subtitle = ADVANCED_SUBTITLE,
            )
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * These are internal constants rather than inline strings, so the same wording can be reused
 * outside this file within the module.
 */
internal const val ADVANCED_SUBTITLE = "Lärmspitzen, Mikrofon, Kalibrieren"
internal const val CLEAR_LABEL = "Alle löschen"
internal const val CLEAR_SUBTITLE = "Messungen auf diesem Telefon; Kalibrierungen bleiben"
// Subtitle of the clear action while a measurement is running.
internal const val CLEAR_WHILE_RUNNING = "Zum Löschen zuerst die Messung stoppen."
internal const val EXPORT_LABEL = "Exportieren"
internal const val EXPORT_SUBTITLE = "Alle Messungen als Datei teilen"

/**
 * The Datenschutz value card.
 */
@Composable
private fun PrivacyCard() {
    // The card is fixed text with no parameters or state, so it reads the same on every
    // composition.
    SectionCard(title = "Datenschutz") {
        ValuesLine("Wir speichern gezählt, nie aufgenommen — alles auf deinem Telefon.")
        ValuesLine("Du übernimmst alles: exportieren, löschen — wann du es sagst.")
        ValuesLine("Anonyme Statistiken — ohne Kennung, ohne Konto, ohne Profiling.")
    }
}
