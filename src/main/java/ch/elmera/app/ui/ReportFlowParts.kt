package ch.elmera.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import ch.elmera.app.container
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ch.elmera.app.AppContainer
import ch.elmera.app.audio.MicCapture
import ch.elmera.app.location.LocationPolicy
import ch.elmera.app.upload.CompassReading
import java.io.File

/** What the camera hand-off gives back. */
sealed interface ReportMediaResult {
    data object Cancelled : ReportMediaResult

    data class Draft(val file: File) : ReportMediaResult

    data class Note(val text: String) : ReportMediaResult
}

/**
 * The direction panel as the report dialog's header. The dialog's layout hands the disc width
 * and whether this is its real pass; the panel takes `compact` as "no disc", so the flag turns.
 */
internal fun ReportFixContent(
    reading: State<CompassReading?>,
    fix: LocationPolicy.ReportOutcome.Fix?,
    waiting: Boolean,
    moved: MutableState<ReportPlace?>,
    draggable: MutableState<Boolean>,
    directionOn: MutableState<Boolean>,
): @Composable (Dp, Boolean) -> Unit = { size, realPass ->
    ReportDirectionPanel(reading, fix, waiting, moved, draggable, directionOn, size, compact = !realPass)
}

/**
 * The microphone of the report's level meter while no measurement runs: the active calibration
 * of the chosen microphone, [reportLevelEngine], capture until [close].
 */
class ReportLevelMic(private val context: Context, private val meter: ReportLevelMeter) {
    @Volatile
    private var capture: MicCapture? = null

    @Volatile
    private var closed = false

    suspend fun open(container: AppContainer) {
        val mic = container.microphones.resolveNow()
        val active = container.calibrations.active(container.audioSource, mic.key)
        val engine = reportLevelEngine(active.offsetDb, active.calibrated, active.id, container.audioSource, meter)
        meter.reset()
        meter.setCalibrated(active.calibrated)
        val c = MicCapture(context, container.audioSource, mic.device?.id, { b, n -> engine.process(b, n) })
        synchronized(this) {
            if (closed) return
            capture = c
            runCatching { c.start() }
        }
    }

    fun close() {
        synchronized(this) {
            closed = true
            capture
        }?.stop()
        capture = null
    }
}

/** The big level figure of the report dialog. */
@Composable
fun ReportLevelHeroSection(content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally, content = content)
}

@Composable
fun ReportLevelFig(displayedLevelDb: Double?, aria: String) {
    Text(
        "${Fmt.db(displayedLevelDb, 0)} dB(A)", style = MaterialTheme.typography.headlineSmall,
        modifier = Modifier.semantics { contentDescription = aria },
    )
}

@Composable
fun AlertSuggestionButton(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) })
}

@Composable
fun AlertMoreSuggestionsToggle(live: Boolean, expanded: Boolean, onClick: () -> Unit) {
    if (live) TextButton(onClick = onClick) { Text(if (expanded) "Weniger" else "Andere …") }
}

@Composable
fun ConsentDialogTitle() {
    Text("Lärm melden")
}

@Composable
fun ConsentDialogContent() {
    Text(REPORT_CONSENT_TEXT, style = MaterialTheme.typography.bodyMedium)
}

/** The consent to share, in a bare dialog: the shared points are shifted by about [sigmaM] metres. */
@Composable
fun ConsentDialogContent(sigmaM: Int, onYes: () -> Unit, onNo: () -> Unit) {
    Surface(shape = MaterialTheme.shapes.large, tonalElevation = 6.dp) {
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Teilen", style = MaterialTheme.typography.titleLarge)
            Text(
                "Deine Minutenwerte und Lärmspitzen erscheinen auf der Lärmkarte, an einem um etwa " +
                    "$sigmaM m verschobenen Punkt. Audio wird nie gesendet.",
                style = MaterialTheme.typography.bodyMedium,
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onNo) { Text("Nein") }
                Button(onClick = onYes) { Text("Ja, teilen") }
            }
        }
    }
}

@Composable
fun FailedDialogTitle() {
    Text("Kein Standort")
}

/** Why the report has no place, and what helps. */
@Composable
internal fun FailedDialogContent(step: ReportStep.Failed, context: Context) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            when (val o = step.outcome) {
                is LocationPolicy.Outcome.OutsideSwitzerland -> o.message
                LocationPolicy.Outcome.ApproximateOnly -> "Die Meldung braucht den genauen Standort."
                LocationPolicy.Outcome.PermissionDenied -> "Die App darf den Standort nicht verwenden."
                LocationPolicy.Outcome.LocationOff -> "Der Standort ist ausgeschaltet."
                is LocationPolicy.Outcome.TooInaccurate -> "Der Standort ist zu ungenau."
                else -> "Kein Standort gefunden."
            },
        )
        if (step.outcome == LocationPolicy.Outcome.LocationOff) {
            TextButton(onClick = { openLocationSettings(context) }) { Text("Standort einschalten") }
        } else if (step.outcome == LocationPolicy.Outcome.PermissionDenied || step.outcome == LocationPolicy.Outcome.ApproximateOnly) {
            TextButton(onClick = { openAppSettings(context) }) { Text("App-Einstellungen") }
        }
    }
}

/** The simple report dialog: level, place, camera, send. */
@Composable
fun ReportDialogContent(
    reading: State<CompassReading?>?,
    running: Boolean,
    meter: ReportLevelMeter,
    fix: LocationPolicy.ReportOutcome.Fix?,
    showError: Boolean,
    errorMessage: String?,
    elapsedSec: Long,
    levelCurve: List<Float>,
    hasMic: Boolean,
    videoEnabled: Boolean,
    draftFile: File?,
    noteText: String?,
    canSend: Boolean,
    onCamera: () -> Unit,
    onShowDraft: () -> Unit,
    onQueued: () -> Unit,
    onCancel: () -> Unit,
) {
    val context = LocalContext.current
    // The report carries the time its dialog opened, not the time it was sent.
    val beganMs = remember { System.currentTimeMillis() }
    // Queues the report with its place, direction, level and photo, and only then says so.
    fun send(fix: LocationPolicy.ReportOutcome.Fix) {
        val container = context.container
        queueReport(context, container, reportPlace(fix, null), beganMs, reading?.value, null, meter.level(), 1, draftFile)
        container.upload.uploadSoon(5L)
        onQueued()
    }
    Surface(shape = MaterialTheme.shapes.large, tonalElevation = 6.dp) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(REPORT_TITLE, style = MaterialTheme.typography.titleLarge)
            if (hasMic || running) ReportLevelFig(meter.displayedDb, meter.accessibilityLabel)
            Text(reportFixLine(fix?.accuracyText, false, false), style = MaterialTheme.typography.bodyMedium)
            noteText?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            if (showError && errorMessage != null) Text(errorMessage, color = MaterialTheme.colorScheme.error)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onCamera) { Text(if (videoEnabled) ReportVideos.BUTTON_SHORT else ReportPhotos.BUTTON_SHORT) }
                if (draftFile != null) TextButton(onClick = onShowDraft) { Text("Ansehen") }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onCancel) { Text(REPORT_CANCEL) }
                Button(enabled = canSend && fix != null, onClick = { fix?.let(::send) }) { Text(REPORT_SEND) }
            }
        }
    }
}
