/*
 * Runs the in-app noise report: a consent dialog, a report dialog that gathers a location, compass
 * reading, sound level, vehicle count, category and optional media, and the queuing of the
 * finished report for upload. rememberReportAction drives one version of this flow from its own
 * remembered state, switching dialogs on a nullable step (Consent, Report or Failed). The internal
 * helpers below drive the same steps through MutableState holders that the caller owns.
 * beginReport resets everything, then either shows consent or calls openReportStep. That asks for
 * permissions and starts locateReport, whose coroutine stores the outcome and calls advanceReport.
 * sendTap also ends in advanceReport, so whichever of fix and tap comes second triggers
 * sendReport, which queues the report and resets the state. The remaining pure helpers size the
 * arrow disc, build the category rows and pick the texts and icons for the fix line.
 */
package ch.elmera.app.ui

import androidx.compose.ui.unit.dp
import ch.elmera.app.upload.ReportCategory
import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import ch.elmera.app.container
import ch.elmera.app.location.LocationPolicy
import java.io.File
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import ch.elmera.app.AppContainer
import ch.elmera.app.edition.EditionDiagnostics
import ch.elmera.app.location.LocationFetcher
import ch.elmera.app.upload.CompassReading
import ch.elmera.app.upload.PendingReport
import ch.elmera.app.upload.ReportLevel
import ch.elmera.app.upload.ReportStore
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.vector.ImageVector
import ch.elmera.app.icons.AppIcons
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.unit.Constraints
import ch.elmera.app.R
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.IconButton
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.text.style.TextAlign
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import ch.elmera.app.upload.CellInput
import kotlin.math.hypot

/* Maximale Verschiebung eines von Hand gesetzten Punkts vom Standort (Meter). */
const val REPORT_MAX_MOVE_M = 2000.0

/** Spielraum beim Verschieben eines Punkts (Meter). */
const val REPORT_MOVE_SLACK_M = 10.0

/** Genauigkeit (m) eines manuell gesetzten Punkts. */
const val MANUAL_ACCURACY_M = 15.0

// Meldedialog: Texte. Disc-Groesse in dp, begrenzt auf diese Von/Bis-Spanne.
const val REPORT_TITLE = "Laut! Melden"
/**
 * Shown by reportFixLine while no accuracy is known yet, that is before any fix has arrived.
 */
const val REPORT_LOCATING = "Standort wird gesucht …"
/**
 * Lower bound for reportDiscDp: the disc never shrinks below this, even when the rest of the
 * content leaves less room, and the column scrolls instead.
 */
const val REPORT_DISC_MIN_DP = 140
/**
 * Upper bound for reportDiscDp, also used as is when the available height is unbounded.
 */
const val REPORT_DISC_MAX_DP = 220
const val REPORT_CONSENT_TEXT = "Gesendet werden Zeit, genauer Standort, Fahrtrichtung, Pegel und Art des Lärms, nie Audio. Der Punkt erscheint auf der Lärmkarte; wer oft vom gleichen Ort meldet, macht ihn sichtbar. Dafür wird «Teilen» eingeschaltet; löschen kannst du alles mit «Vom Server löschen»."
/**
 * Appended by reportFixLine to the accuracy text when the map can be dragged.
 */
const val REPORT_DRAG_HINT = "Karte verschiebbar"
/**
 * Replaces the accuracy text in reportFixLine once the point was set by hand.
 */
const val REPORT_MOVED_LINE = "Standort von Hand gesetzt"

/**
 * Shown under the scrolling part of ReportDialogBody, directly above the send button.
 */
const val REPORT_SPOT_WARNING = "Die Meldung erscheint genau an diesem Ort auf der Karte."
const val REPORT_MOVE_BACK = "Zurück zum Standort"

/**
 * Label in front of the minus and plus buttons of ReportCountStepper.
 */
const val REPORT_COUNT = "Anzahl"

const val REPORT_SEND = "Senden"
const val REPORT_CANCEL = "Abbrechen"
const val REPORT_WHAT = "Was war es?"
const val REPORT_WHERE = "Wohin fuhr es?"

const val REPORT_COUNT_MORE = "Ein Fahrzeug mehr"
const val REPORT_COUNT_LESS = "Ein Fahrzeug weniger"

const val REPORT_SUGGESTED_MARK = "erkannt"
const val REPORT_THUMB_DP = 56
const val REPORT_REMOVE_TOUCH_DP = 40

// Das "Andere"-Raster: Beschriftung, Zustandstexte und Arten je Zeile.
const val REPORT_MORE = "Andere"
/**
 * Accessibility state of the "Andere" toggle while the extra row is visible; CategoryButton sets
 * it only on the button whose expanded flag is non-null.
 */
const val REPORT_MORE_OPEN = "ausgeklappt"
/**
 * Counterpart of REPORT_MORE_OPEN while the extra row is hidden.
 */
const val REPORT_MORE_SHUT = "eingeklappt"
const val REPORT_MORE_PER_ROW = 3

// Dimensionen des Meldedialogs.
val REPORT_GROUP_GAP = 14.dp
val REPORT_INNER_GAP = 6.dp
/**
 * Minimum height of ReportSendButton; the button may grow taller if its content needs more room.
 */
val REPORT_SEND_HEIGHT = 56.dp
/**
 * Default minimum height of each category button in a segment row.
 */
val REPORT_CATEGORY_HEIGHT = 56.dp
/**
 * Horizontal gap between the buttons of one segment row, so the segments read as one joined strip.
 */
val REPORT_SEGMENT_GAP = 4.dp

/**
 * Top padding that separates the animated extra row from the main row in ReportCategoryRows.
 */
val REPORT_ROW_GAP = 8.dp

// Hauptarten und die Arten hinter "Andere".
val REPORT_MAIN_CATEGORIES = listOf(ReportCategory.MOTORRAD, ReportCategory.AUTO)
/**
 * The extra row behind "Andere". Membership in this list decides whether the row starts open,
 * whether the toggle takes over a chosen category's label, and whether the toggle shows the
 * suggested mark.
 */
val REPORT_MORE_CATEGORIES = listOf(
    ReportCategory.LASTWAGEN,
    ReportCategory.FLUGZEUG,
    ReportCategory.BAHN,
    ReportCategory.BAUSTELLE,
    ReportCategory.GARTEN,
    ReportCategory.HUPEN,
)

// Hoehe der Knoepfe im "Andere"-Raster und Abstand zwischen dessen Zeilen.
val REPORT_MORE_HEIGHT = 40.dp
val REPORT_MORE_ROW_GAP = 4.dp

/**
 * The "Report noise" flow, shared by every place a report can start: the consent dialog, then
 * the report dialog with its camera hand-off. [onQueued] is handed to the report dialog for when
 * a report has been queued. A [preset] starts the flow at the consent dialog as soon as it is set,
 * after which [onPresetConsumed] is called.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun rememberReportAction(
    onQueued: () -> Unit,
    preset: ReportPreset? = null,
    onPresetConsumed: () -> Unit = {},
): () -> Unit {
    // The app container is reached through the context, so every instance of this flow shares the
    // same upload and live-state objects.
    val context = LocalContext.current
    val container = context.container
    val scope = rememberCoroutineScope()
    // Null means no dialog is on screen. The when further down renders exactly one dialog for any
    // non-null value.
    var step by remember { mutableStateOf<ReportStep?>(null) }
    // Reset to zero each time the report step opens, whether directly or after the permission
    // answer.
    var elapsedSec by remember { mutableStateOf(0L) }
    var levelCurve by remember { mutableStateOf(emptyList<Float>()) }
    // Holds the preset a flow was begun with. cancel clears it, so it lives only as long as one
    // report.
    var pending by remember { mutableStateOf<ReportPreset?>(null) }
    var window by remember { mutableStateOf<LocationPolicy.ReportOutcome?>(null) }
    var reportError by remember { mutableStateOf<Error?>(null) }
    var showError by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Passed to the report dialog. cancel sets it back to true, so every new report starts
    // sendable.
    var canSend by remember { mutableStateOf(true) }
    var attempt by remember { mutableStateOf(1) }
    val videoEnabled = ReportVideos.enabled
    // The captured clip or photo belongs to this flow until dropDraft deletes it. A new capture
    // replaces it only after the old file is deleted.
    var draftFile by remember { mutableStateOf<File?>(null) }
    var noteText by remember { mutableStateOf<String?>(null) }
    // Whether the captured clip or photo is shown in the viewer on top of the report dialog.
    var hasDraft by remember { mutableStateOf(false) }

    // Deletes the captured clip or photo and closes its viewer.
    fun dropDraft() {
        draftFile?.delete()
        draftFile = null
        hasDraft = false
    }

    // Remembered without keys, yet it still sees the current step and draft. It reads them through
    // the captured state delegates, not through copies taken when it was first created.
    val onMediaResult: (ReportMediaResult) -> Unit = remember {
        {
                result: ReportMediaResult ->
            when (result) {
                // A cancelled capture leaves any earlier draft and note untouched.
                ReportMediaResult.Cancelled -> Unit
                is ReportMediaResult.Draft ->
                    if (step == ReportStep.Report) {
                        // Deletes the previous file first, so at most one draft file exists per
                        // report.
                        dropDraft()
                        draftFile = result.file
                        noteText = null // a brand-new clip starts with empty Date/Place boxes
                    } else {
                        // The report step is already closed, so nothing will use the file.
                        result.file.delete()
                    }

                is ReportMediaResult.Note -> noteText = result.text
            }
        }
    }

    // Video or single photo, depending on ReportVideos.enabled.
    val launchReportCamera = if (videoEnabled)
        rememberReportVideoCamera(onMediaResult) else
        rememberReportPhotoCamera(onMediaResult)

    // Cleared by cancel together with isFilming, so no filming state carries over into the next
    // report.
    var filmingFile by remember { mutableStateOf<File?>(null) }
    var isFilming by remember { mutableStateOf(false) }
    // One meter instance is kept across reports. ReportLevelEffect starts and pauses it, and the
    // dialog reads it.
    val levelMeter = remember { ReportLevelMeter() }
    // Starts from the current grant. In this function it is only ever set to true, when the mic
    // answer comes back granted.
    var hasMic by remember { mutableStateOf(ReportLevelUi.hasMic(context)) }
    var fixAtStart by remember { mutableStateOf<Location?>(null) }
    // True while a permission request from openReport is outstanding. The launcher callback sets
    // it back to false first.
    var needAsked by remember { mutableStateOf(false) }

    // Closes whatever step is open and resets the flow for the next report.
    fun cancel() {
        pending = null
        step = null
        window = null
        reportError = null
        showError = false
        errorMessage = null
        dropDraft()
        noteText = null
        filmingFile = null
        fixAtStart = null
        isFilming = false
        canSend = true
        attempt = 1
    }

    // Answers to the combined permission request made by openReport. The report opens or the flow
    // ends depending on the location grant alone.
    val launchPermsFreshest = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { answers: Map<String, @JvmSuppressWildcards Boolean> ->
        needAsked = false
        // A denied or missing mic answer leaves hasMic as it was. The report still opens, just
        // without a level.
        if (answers[Manifest.permission.RECORD_AUDIO] == true) hasMic = true
        // The report needs a location; without a mic it still opens, just without the level meter.
        val located = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        // The grant is read from the system, not from the answers map. Coarse alone is enough, so
        // a user who picks the approximate location still reaches the report step.
        if (located) {
            elapsedSec = 0L
            step = ReportStep.Report
        } else {
            // Without any location grant the flow ends and all report state is reset, rather than
            // leaving the consent dialog open.
            cancel()
        }
    }

    // Asks for whatever location/mic access is missing, then opens the report dialog.
    fun openReport() {
        // Only the fine grant is checked. A user with coarse access alone is asked again, with
        // fine and coarse requested together.
        val missing = buildList {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                add(Manifest.permission.ACCESS_FINE_LOCATION)
                add(Manifest.permission.ACCESS_COARSE_LOCATION)
            }
            // The mic is requested on every open while it has not been granted, but its answer
            // never blocks the report.
            if (!hasMic) add(Manifest.permission.RECORD_AUDIO)
        }
        // When everything is granted, the report opens at once and the launcher is not used.
        if (missing.isEmpty()) {
            elapsedSec = 0L
            step = ReportStep.Report
        } else {
            needAsked = true
            launchPermsFreshest.launch(missing.toTypedArray())
        }
    }

    // Starts a fresh report at the consent dialog.
    fun begin(from: ReportPreset?) {
        // Resets first, so a draft or error from an earlier report is deleted or cleared before
        // the new one starts at consent.
        cancel()
        levelCurve = emptyList()
        pending = from
        step = ReportStep.Consent
    }

    // The when branches on a local copy of the step, so the Failed branch gets its payload through
    // a smart cast.
    when (val current = step) {
        null -> Unit
        // OK leads on to the permission check. Cancel and outside taps only clear the step; the
        // remaining state is reset by the next begin.
        ReportStep.Consent -> AlertDialog(
            onDismissRequest = remember { { step = null } },
            confirmButton = {
                TextButton(onClick = { openReport() }) { Text(stringResource(android.R.string.ok)) }
            },
            dismissButton = {
                TextButton(onClick = { step = null }) { Text(stringResource(android.R.string.cancel)) }
            },
            title = { ConsentDialogTitle() },
            text = { ConsentDialogContent() },
        )

        ReportStep.Report -> {
            val reading = ReportDirectionUi.rememberReading()
            // The level meter pauses while the captured clip or photo is being viewed.
            ReportLevelEffect(levelMeter, hasMic && !hasDraft)
            // Collected here so the dialog and the media viewer both get the live running flag.
            val running = container.live.collectAsState().value.running
            // Non-null only when the stored outcome is a Fix. A missing outcome and a Problem both
            // become null.
            val fix = window as? LocationPolicy.ReportOutcome.Fix
            val errorShown = showError
            // Outside taps are ignored so a half-filled report is not lost by accident. A back
            // press still reaches onDismissRequest, which resets the whole flow.
            BasicAlertDialog(
                onDismissRequest = remember { { cancel() } },
                modifier = Modifier.fillMaxWidth(0.94f),
                properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false),
            ) {
                ReportDialogContent(
                    reading = reading,
                    running = running,
                    meter = levelMeter,
                    fix = fix,
                    showError = errorShown,
                    errorMessage = errorMessage,
                    elapsedSec = elapsedSec,
                    levelCurve = levelCurve,
                    hasMic = hasMic,
                    videoEnabled = videoEnabled,
                    draftFile = draftFile,
                    noteText = noteText,
                    canSend = canSend,
                    onCamera = launchReportCamera,
                    onShowDraft = { hasDraft = true },
                    onQueued = {
                        cancel()
                        onQueued()
                    },
                    onCancel = { cancel() },
                )
            }
            // Copied into a local so the null check also holds for the call below; the delegated
            // var could not be smart-cast.
            val existingDraftFile = draftFile
            if (hasDraft && existingDraftFile != null) {
                // Drawn after the dialog so it appears on top of it. The first callback deletes
                // the draft; the second only closes the viewer and keeps the file.
                ReportVideoViewer(
                    existingDraftFile,
                    running,
                    remember { { dropDraft() } },
                    remember { { hasDraft = false } },
                )
            }
        }

        is ReportStep.Failed -> AlertDialog(
            onDismissRequest = remember { { cancel() } },
            confirmButton = {
                TextButton(onClick = { openReport() }) { Text(stringResource(android.R.string.ok)) }
            },
            dismissButton = {
                TextButton(onClick = { cancel() }) { Text(stringResource(android.R.string.cancel)) }
            },
            title = { FailedDialogTitle() },
            text = { FailedDialogContent(current, context) },
        )
    }

    // Runs again whenever the preset changes. Calling onPresetConsumed lets the caller clear it,
    // so the same request does not start the flow twice.
    LaunchedEffect(preset) {
        if (preset != null) {
            begin(preset)
            onPresetConsumed()
        }
    }

    // The returned starter is rebuilt only when one of these keys changes. It always begins
    // without a preset.
    return remember(container, levelMeter, context, scope, onQueued, launchPermsFreshest) {
        {
            begin(null)
        }
    }
}

internal fun dropDraft(photo: MutableState<File?>, viewingDraft: MutableState<Boolean>) {
  // The draft photo is deleted, not just forgotten.
  photo.value?.delete()
  // Nulled after deletion, so a later call finds nothing and does not try to delete the same file
  // again.
  photo.value = null
  viewingDraft.value = false
}

/** Cancels a running fix and clears every piece of report state, the draft photo included. */
internal fun cancelReport(
  job: MutableState<Job?>,
  step: MutableState<ReportStep?>,
  reportOutcome: MutableState<LocationPolicy.ReportOutcome?>,
  reportCategory: MutableState<ReportCategory?>,
  sendTapped: MutableState<Boolean>,
  compassReading: MutableState<CompassReading?>,
  photo: MutableState<File?>,
  viewingDraft: MutableState<Boolean>,
  reportNote: MutableState<String?>,
  place: MutableState<ReportPlace?>,
  level: MutableState<ReportLevel?>,
  draggable: MutableState<Boolean>,
  directionOn: MutableState<Boolean>,
  count: MutableState<Int>,
) {
  // The location lookup is cancelled first, so its coroutine stops at its next suspension point
  // instead of storing an outcome into the cleared state.
  job.value?.cancel()
  step.value = null
  reportOutcome.value = null
  reportCategory.value = null
  sendTapped.value = false
  compassReading.value = null
  // This deletes the photo file, which is why sendReport detaches the photo before it calls here.
  dropDraft(photo = photo, viewingDraft = viewingDraft)
  reportNote.value = null
  place.value = null
  level.value = null
  draggable.value = false
  // directionOn returns to true and count to 1, the values a fresh report starts with.
  directionOn.value = true
  count.value = 1
}

/**
 * Queues a report begun at [timeMs] at the place [ended], with the compass [reading] turned into
 * a direction there, and the [draft] photo; returns what was queued.
 */
internal fun queueReport(
  context: Context,
  container: AppContainer,
  ended: ReportPlace,
  timeMs: Long,
  reading: CompassReading?,
  category: String?,
  sampled: ReportLevel?,
  count: Int,
  draft: File?,
): PendingReport {
  // With no reading there is no direction. Otherwise the declination for the report's own place
  // and time is handed to toDirection together with the compass reading.
  val direction =
    reading?.toDirection(
      declinationDeg =
        ReportDirectionUi.declination(
          lat = ended.lat,
          lon = ended.lon,
          timeMs = timeMs,
        ),
    )
  // The store and the draft go to ReportPhotos.queue, and its returned PendingReport is what
  // sendReport reads. The ISO time text uses the device's default zone at second precision.
  return ReportPhotos.queue(
    context = context,
    store = container.upload.reports,
    report =
      PendingReport(
        epochMs = timeMs,
        timeIso =
          PendingReport.isoSeconds(
            epochMs = timeMs,
            zone = ZoneId.systemDefault(),
          ),
        lat = ended.lat,
        lon = ended.lon,
        accuracyM = ended.accuracyM,
        category = category,
        cell = ended.cell,
        direction = direction,
        level = sampled,
        count = count,
      ),
    draft = draft,
  )
}

/**
 * Reached only from advanceReport on SEND. It queues the report at the hand-set place, or at the
 * raw fix if none was set, then logs the report's shape, asks for an upload soon, resets all
 * report state and finally calls onDone. Example: with place null and a fix at accuracy 8 m, the
 * report is queued at the fix with accuracy 8.
 */
private fun sendReport(
  context: Context,
  container: AppContainer,
  onDone: () -> Unit,
  place: MutableState<ReportPlace?>,
  timeMs: MutableState<Long>,
  count: MutableState<Int>,
  photo: MutableState<File?>,
  locationJob: MutableState<Job?>,
  step: MutableState<ReportStep?>,
  reportOutcome: MutableState<LocationPolicy.ReportOutcome?>,
  reportCategory: MutableState<ReportCategory?>,
  sendTapped: MutableState<Boolean>,
  compassReading: MutableState<CompassReading?>,
  draggable: MutableState<Boolean>,
  reportNote: MutableState<String?>,
  viewingDraft: MutableState<Boolean>,
  level: MutableState<ReportLevel?>,
  directionOn: MutableState<Boolean>,
  category: ReportCategory?,
  outcome: LocationPolicy.ReportOutcome.Fix,
  reading: CompassReading?,
  sampled: ReportLevel?,
) {
  // lat, lon and accuracy come from the combined place, not from the raw fix.
  val queued =
    queueReport(
      context = context,
      container = container,
      ended = reportPlace(fix = outcome, moved = place.value),
      timeMs = timeMs.value,
      reading = reading,
      category = category?.id,
      sampled = sampled,
      count = count.value,
      draft = photo.value,
    )
  // Read from the queued report, not recomputed, so the diagnostics log exactly the direction that
  // was queued.
  val direction = queued.direction
  // A kept photo is the REPORT's now - dropping the draft would not delete it.
  photo.value = null
  // Which shape left the phone, never what is in it.
  EditionDiagnostics.report(
    context = context,
    reportMs = queued.epochMs,
    category = queued.category,
    media = ReportPhotos.kind(queued.media),
    bearingDeg = direction?.bearingDeg,
    north = direction?.north?.id,
    accuracy = direction?.accuracy?.id,
  )
  container.upload.uploadSoon(5L)
  // The photo was already detached above, so clearing the draft here cannot delete the queued
  // file. This also resets directionOn to true and count to 1 for the next report.
  cancelReport(
    job = locationJob,
    step = step,
    reportOutcome = reportOutcome,
    reportCategory = reportCategory,
    sendTapped = sendTapped,
    compassReading = compassReading,
    photo = photo,
    viewingDraft = viewingDraft,
    reportNote = reportNote,
    place = place,
    level = level,
    draggable = draggable,
    directionOn = directionOn,
    count = count,
  )
  // Called last, so the caller runs against already reset state.
  onDone()
}

/**
 * The single gate that both events pass through: the location coroutine after storing its outcome,
 * and sendTap after marking the tap. Example: a tap before the fix gives WAIT, and the later fix
 * gives SEND. A fix before the tap gives READY, and the tap then gives SEND. A Problem gives
 * FAILED at either moment.
 */
internal fun advanceReport(
  reportOutcome: MutableState<LocationPolicy.ReportOutcome?>,
  sendTapped: MutableState<Boolean>,
  reportCategory: MutableState<ReportCategory?>,
  compassReading: MutableState<CompassReading?>,
  level: MutableState<ReportLevel?>,
  context: Context,
  container: AppContainer,
  onDone: () -> Unit,
  place: MutableState<ReportPlace?>,
  timeMs: MutableState<Long>,
  count: MutableState<Int>,
  photo: MutableState<File?>,
  locationJob: MutableState<Job?>,
  step: MutableState<ReportStep?>,
  draggable: MutableState<Boolean>,
  reportNote: MutableState<String?>,
  viewingDraft: MutableState<Boolean>,
  directionOn: MutableState<Boolean>,
) {
  when (
    reportNext(fix = reportOutcome.value, sendTapped = sendTapped.value)
  ) {
    // reportNext returns SEND only for a non-null outcome that is not a Problem, and the cast
    // below expects that outcome to be a Fix.
    ReportNext.SEND ->
      sendReport(
        context = context,
        container = container,
        onDone = onDone,
        place = place,
        timeMs = timeMs,
        count = count,
        photo = photo,
        locationJob = locationJob,
        step = step,
        reportOutcome = reportOutcome,
        reportCategory = reportCategory,
        sendTapped = sendTapped,
        compassReading = compassReading,
        draggable = draggable,
        reportNote = reportNote,
        viewingDraft = viewingDraft,
        level = level,
        directionOn = directionOn,
        category = reportCategory.value,
        outcome = reportOutcome.value as LocationPolicy.ReportOutcome.Fix,
        reading = compassReading.value,
        sampled = level.value,
      )
    // The dialog switches to Failed with the inner outcome. A Problem wins even when no send has
    // been tapped.
    ReportNext.FAILED ->
      step.value =
        ReportStep.Failed((reportOutcome.value as LocationPolicy.ReportOutcome.Problem).outcome)
    // Nothing to do yet; the other event will call here again.
    ReportNext.READY,
    ReportNext.WAIT -> Unit
  }
}

/**
 * Starts the location lookup for the open report. The outcome is stored, then advanceReport
 * decides whether the report can be sent now.
 */
private fun locateReport(
  scope: CoroutineScope,
  locationJob: MutableState<Job?>,
  context: Context,
  step: MutableState<ReportStep?>,
  reportOutcome: MutableState<LocationPolicy.ReportOutcome?>,
  sendTapped: MutableState<Boolean>,
  reportCategory: MutableState<ReportCategory?>,
  compassReading: MutableState<CompassReading?>,
  level: MutableState<ReportLevel?>,
  container: AppContainer,
  onDone: () -> Unit,
  place: MutableState<ReportPlace?>,
  timeMs: MutableState<Long>,
  count: MutableState<Int>,
  photo: MutableState<File?>,
  draggable: MutableState<Boolean>,
  reportNote: MutableState<String?>,
  viewingDraft: MutableState<Boolean>,
  directionOn: MutableState<Boolean>,
) {
  // Only one lookup may write an outcome, so any earlier job is cancelled before a new one
  // replaces it.
  locationJob.value?.cancel()
  locationJob.value =
    scope.launch {
      val outcome =
        LocationFetcher.locateForReport(context)
      // Stored before advancing, because reportNext reads the outcome from this state, not from
      // the local value.
      reportOutcome.value = outcome
      advanceReport(
        reportOutcome = reportOutcome,
        sendTapped = sendTapped,
        reportCategory = reportCategory,
        compassReading = compassReading,
        level = level,
        context = context,
        container = container,
        onDone = onDone,
        place = place,
        timeMs = timeMs,
        count = count,
        photo = photo,
        locationJob = locationJob,
        step = step,
        draggable = draggable,
        reportNote = reportNote,
        viewingDraft = viewingDraft,
        directionOn = directionOn,
      )
    }
}

/**
 * Handles the answer to the permission request made by openReportStep. It always refreshes the mic
 * flag, and it resolves the location only if that request was waiting on it.
 */
internal fun onPermissionResult(
  context: Context,
  step: MutableState<ReportStep?>,
  micAllowed: MutableState<Boolean>,
  pendingLocation: MutableState<Boolean>,
  scope: CoroutineScope,
  locationJob: MutableState<Job?>,
  reportOutcome: MutableState<LocationPolicy.ReportOutcome?>,
  sendTapped: MutableState<Boolean>,
  reportCategory: MutableState<ReportCategory?>,
  compassReading: MutableState<CompassReading?>,
  level: MutableState<ReportLevel?>,
  container: AppContainer,
  onDone: () -> Unit,
  place: MutableState<ReportPlace?>,
  timeMs: MutableState<Long>,
  count: MutableState<Int>,
  photo: MutableState<File?>,
  draggable: MutableState<Boolean>,
  reportNote: MutableState<String?>,
  viewingDraft: MutableState<Boolean>,
  directionOn: MutableState<Boolean>,
  results: Map<String, Boolean>,
) {
  // Only an answer that arrives while the report sheet is open may act.
  if (step.value != ReportStep.Report) return
  // Level is OPTIONAL: its answer never gates the fetch.
  micAllowed.value = ReportLevelUi.hasMic(context = context)
  // False when the location was already precise and a lookup is running, so a mic-only answer
  // cannot start a second lookup.
  if (!pendingLocation.value) return
  // Cleared before branching, so a repeated answer for the same request is ignored.
  pendingLocation.value = false
  when (LocationFetcher.permission(context = context)) {
    LocationPolicy.Permission.PRECISE ->
      locateReport(
        scope = scope,
        locationJob = locationJob,
        context = context,
        step = step,
        reportOutcome = reportOutcome,
        sendTapped = sendTapped,
        reportCategory = reportCategory,
        compassReading = compassReading,
        level = level,
        container = container,
        onDone = onDone,
        place = place,
        timeMs = timeMs,
        count = count,
        photo = photo,
        draggable = draggable,
        reportNote = reportNote,
        viewingDraft = viewingDraft,
        directionOn = directionOn,
      )
    // Only precise location is accepted for a report. With approximate access the outcome is a
    // Problem, and advanceReport moves straight to Failed.
    LocationPolicy.Permission.APPROXIMATE_ONLY -> {
      reportOutcome.value = LocationPolicy.ReportOutcome.Problem(LocationPolicy.Outcome.ApproximateOnly)
      advanceReport(
        reportOutcome = reportOutcome,
        sendTapped = sendTapped,
        reportCategory = reportCategory,
        compassReading = compassReading,
        level = level,
        context = context,
        container = container,
        onDone = onDone,
        place = place,
        timeMs = timeMs,
        count = count,
        photo = photo,
        locationJob = locationJob,
        step = step,
        draggable = draggable,
        reportNote = reportNote,
        viewingDraft = viewingDraft,
        directionOn = directionOn,
      )
    }
    // A refusal takes the same path as approximate access, with its own outcome so the Failed
    // dialog can tell the two apart.
    LocationPolicy.Permission.DENIED -> {
      reportOutcome.value = LocationPolicy.ReportOutcome.Problem(LocationPolicy.Outcome.PermissionDenied)
      advanceReport(
        reportOutcome = reportOutcome,
        sendTapped = sendTapped,
        reportCategory = reportCategory,
        compassReading = compassReading,
        level = level,
        context = context,
        container = container,
        onDone = onDone,
        place = place,
        timeMs = timeMs,
        count = count,
        photo = photo,
        locationJob = locationJob,
        step = step,
        draggable = draggable,
        reportNote = reportNote,
        viewingDraft = viewingDraft,
        directionOn = directionOn,
      )
    }
  }
}

/**
 * Opens the report sheet with a fresh outcome, place and level meter. A lookup starts at once if
 * precise location is already granted, and whatever is still missing is requested. Example:
 * precise granted and mic missing gives a request for RECORD_AUDIO alone, with pendingLocation
 * false.
 */
internal fun openReportStep(
  meter: ReportLevelMeter,
  context: Context,
  launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
  step: MutableState<ReportStep?>,
  reportOutcome: MutableState<LocationPolicy.ReportOutcome?>,
  place: MutableState<ReportPlace?>,
  micAllowed: MutableState<Boolean>,
  scope: CoroutineScope,
  locationJob: MutableState<Job?>,
  sendTapped: MutableState<Boolean>,
  reportCategory: MutableState<ReportCategory?>,
  compassReading: MutableState<CompassReading?>,
  level: MutableState<ReportLevel?>,
  container: AppContainer,
  onDone: () -> Unit,
  timeMs: MutableState<Long>,
  count: MutableState<Int>,
  photo: MutableState<File?>,
  draggable: MutableState<Boolean>,
  reportNote: MutableState<String?>,
  viewingDraft: MutableState<Boolean>,
  directionOn: MutableState<Boolean>,
  pendingLocation: MutableState<Boolean>,
) {
  // Set before any request, so onPermissionResult finds the report step open and acts on the
  // answer.
  step.value = ReportStep.Report
  reportOutcome.value = null
  place.value = null
  // Start the level meter from zero on every open.
  meter.reset()
  micAllowed.value = ReportLevelUi.hasMic(context = context)
  val hasPreciseLocation = LocationFetcher.hasPreciseLocation(context = context)
  val required =
    reportPermissions(
      needLocation = !hasPreciseLocation,
      micAllowed = micAllowed.value,
    )
  // The lookup runs while the mic request may still be on screen, because the mic answer never
  // gates it.
  if (hasPreciseLocation) {
    // Nothing to ask for the location: locate at ONCE.
    locateReport(
      scope = scope,
      locationJob = locationJob,
      context = context,
      step = step,
      reportOutcome = reportOutcome,
      sendTapped = sendTapped,
      reportCategory = reportCategory,
      compassReading = compassReading,
      level = level,
      container = container,
      onDone = onDone,
      place = place,
      timeMs = timeMs,
      count = count,
      photo = photo,
      draggable = draggable,
      reportNote = reportNote,
      viewingDraft = viewingDraft,
      directionOn = directionOn,
    )
  }
  // Without precise location, the lookup waits for the answer; pendingLocation tells
  // onPermissionResult to start it then.
  if (required.isNotEmpty()) {
    pendingLocation.value = !hasPreciseLocation
    launcher.launch(required)
  }
}

/**
 * Ignored while locked. Otherwise tapping the chosen category again clears it, and tapping another
 * one replaces it.
 */
internal fun selectCategory(
  locked: Boolean,
  reportCategory: MutableState<ReportCategory?>,
  tapped: ReportCategory,
) {
  if (locked) return
  reportCategory.value = reportSelectAfter(chosen = reportCategory.value, tapped = tapped)
}

/**
 * Handles a tap on send. The compass reading and the sound level are captured at that moment, then
 * advanceReport either sends at once or waits for the fix.
 */
internal fun sendTap(
  readingState: State<CompassReading?>?,
  meter: ReportLevelMeter?,
  reportOutcome: MutableState<LocationPolicy.ReportOutcome?>,
  sendTapped: MutableState<Boolean>,
  directionOn: MutableState<Boolean>,
  compassReading: MutableState<CompassReading?>,
  level: MutableState<ReportLevel?>,
  reportCategory: MutableState<ReportCategory?>,
  context: Context,
  container: AppContainer,
  onDone: () -> Unit,
  place: MutableState<ReportPlace?>,
  timeMs: MutableState<Long>,
  count: MutableState<Int>,
  photo: MutableState<File?>,
  locationJob: MutableState<Job?>,
  step: MutableState<ReportStep?>,
  draggable: MutableState<Boolean>,
  reportNote: MutableState<String?>,
  viewingDraft: MutableState<Boolean>,
) {
  // Only READY passes: no Problem yet and no earlier tap. A second tap is therefore ignored, while
  // a tap during the lookup is allowed and leads to WAIT.
  if (!reportSendEnabled(reportOutcome.value, sendTapped.value)) {
    return
  }
  // Set before sampling, so if the fix is still pending the later lookup finds the tap already
  // recorded.
  sendTapped.value = true
  // The compass reading is taken ONCE, at the tap.
  compassReading.value =
    if (directionOn.value && readingState != null) readingState.value else null
  // The level is sampled while the sheet still stands.
  level.value = meter?.level()
  advanceReport(
    reportOutcome = reportOutcome,
    sendTapped = sendTapped,
    reportCategory = reportCategory,
    compassReading = compassReading,
    level = level,
    context = context,
    container = container,
    onDone = onDone,
    place = place,
    timeMs = timeMs,
    count = count,
    photo = photo,
    locationJob = locationJob,
    step = step,
    draggable = draggable,
    reportNote = reportNote,
    viewingDraft = viewingDraft,
    directionOn = directionOn,
  )
}

/**
 * Resets all report state, stamps the start time, stores the loaded suggestions and preselects one
 * only if exactly one was suggested. It then shows consent first when sharing is off in the upload
 * store; otherwise it opens the report step directly.
 */
internal fun beginReport(
  container: AppContainer,
  locationJob: MutableState<Job?>,
  step: MutableState<ReportStep?>,
  reportOutcome: MutableState<LocationPolicy.ReportOutcome?>,
  reportCategory: MutableState<ReportCategory?>,
  sendTapped: MutableState<Boolean>,
  compassReading: MutableState<CompassReading?>,
  photo: MutableState<File?>,
  viewingDraft: MutableState<Boolean>,
  reportNote: MutableState<String?>,
  place: MutableState<ReportPlace?>,
  level: MutableState<ReportLevel?>,
  draggable: MutableState<Boolean>,
  directionOn: MutableState<Boolean>,
  count: MutableState<Int>,
  timeMs: MutableState<Long>,
  categories: MutableState<List<ReportCategory>?>,
  meter: ReportLevelMeter,
  context: Context,
  launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
  micAllowed: MutableState<Boolean>,
  scope: CoroutineScope,
  onDone: () -> Unit,
  pendingLocation: MutableState<Boolean>,
  nowMs: Long,
  loaded: List<ReportCategory>,
) {
  cancelReport(
    job = locationJob,
    step = step,
    reportOutcome = reportOutcome,
    reportCategory = reportCategory,
    sendTapped = sendTapped,
    compassReading = compassReading,
    photo = photo,
    viewingDraft = viewingDraft,
    reportNote = reportNote,
    place = place,
    level = level,
    draggable = draggable,
    directionOn = directionOn,
    count = count,
  )
  // The report keeps this start time, not the time of sending, and the declination is computed for
  // it too.
  timeMs.value = nowMs
  categories.value = loaded
  reportCategory.value = reportPreselected(suggested = loaded)
  // Read once here; a change of the sharing setting later does not reroute a report that is
  // already open.
  val snapshot = container.upload.store.state.value
  if (!snapshot.enabled) {
    step.value = ReportStep.Consent
  } else {
    openReportStep(
      meter = meter,
      context = context,
      launcher = launcher,
      step = step,
      reportOutcome = reportOutcome,
      place = place,
      micAllowed = micAllowed,
      scope = scope,
      locationJob = locationJob,
      sendTapped = sendTapped,
      reportCategory = reportCategory,
      compassReading = compassReading,
      level = level,
      container = container,
      onDone = onDone,
      timeMs = timeMs,
      count = count,
      photo = photo,
      draggable = draggable,
      reportNote = reportNote,
      viewingDraft = viewingDraft,
      directionOn = directionOn,
      pendingLocation = pendingLocation,
    )
  }
}

/**
 * Starts a report now with no suggestions, so reportPreselected returns null and nothing is
 * preselected.
 */
private fun onReportStart(
  container: AppContainer,
  locationJob: MutableState<Job?>,
  step: MutableState<ReportStep?>,
  reportOutcome: MutableState<LocationPolicy.ReportOutcome?>,
  reportCategory: MutableState<ReportCategory?>,
  sendTapped: MutableState<Boolean>,
  compassReading: MutableState<CompassReading?>,
  photo: MutableState<File?>,
  viewingDraft: MutableState<Boolean>,
  reportNote: MutableState<String?>,
  place: MutableState<ReportPlace?>,
  level: MutableState<ReportLevel?>,
  draggable: MutableState<Boolean>,
  directionOn: MutableState<Boolean>,
  count: MutableState<Int>,
  timeMs: MutableState<Long>,
  categories: MutableState<List<ReportCategory>?>,
  meter: ReportLevelMeter,
  context: Context,
  launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
  micAllowed: MutableState<Boolean>,
  scope: CoroutineScope,
  onDone: () -> Unit,
  pendingLocation: MutableState<Boolean>,
) {
  beginReport(
    container = container,
    locationJob = locationJob,
    step = step,
    reportOutcome = reportOutcome,
    reportCategory = reportCategory,
    sendTapped = sendTapped,
    compassReading = compassReading,
    photo = photo,
    viewingDraft = viewingDraft,
    reportNote = reportNote,
    place = place,
    level = level,
    draggable = draggable,
    directionOn = directionOn,
    count = count,
    timeMs = timeMs,
    categories = categories,
    meter = meter,
    context = context,
    launcher = launcher,
    micAllowed = micAllowed,
    scope = scope,
    onDone = onDone,
    pendingLocation = pendingLocation,
    nowMs = System.currentTimeMillis(),
    loaded = emptyList(),
  )
}

/** What the fix row says about the place. */
fun reportFixState(hasFix: Boolean, moved: Boolean): ReportFixState =
  if (!hasFix) ReportFixState.SEARCHING else if (moved) ReportFixState.MOVED else ReportFixState.FIX

/** The visible distance between two groups of buttons, tighter while more is open. */
fun reportGroupGap(moreOpen: Boolean): Dp = if (moreOpen) 6.dp else REPORT_GROUP_GAP

/** How big the arrow disc may be, given the room left for it: 140 to 220, and 220 when the room is unbounded. */
fun reportDiscDp(availableDp: Float, restDp: Float): Int =
  if (availableDp.isInfinite() || availableDp.isNaN()) {
    // Used when the height is unbounded or not a number. Otherwise the leftover room is clamped:
    // 500 available and 330 rest gives 170; 420 rest gives 80, raised to 140; 100 rest gives 400,
    // lowered to 220.
    REPORT_DISC_MAX_DP
  } else {
    (availableDp - restDp).toInt()
    .coerceIn(REPORT_DISC_MIN_DP, REPORT_DISC_MAX_DP)
  }

/**
 * Lays out the report sheet: a scrolling middle part sized by ReportFitDisc, then a fixed spot
 * warning and the send button. The middle part holds the title, header, count, level, fix line,
 * category buttons, photo and note. Category taps go through onPick, so the open state of the
 * extra group and the selection change together.
 */
@Composable
fun ReportDialogBody(
    title: String?,
    header: (@Composable (Dp, Boolean) -> Unit)?,
    meter: ReportLevelMeter?,
    fixLine: String,
    fixState: ReportFixState,
    busy: Boolean,
    onMoveBack: () -> Unit,
    photo: @Composable () -> Unit,
    hasPhoto: Boolean,
    note: String?,
    suggested: List<ReportCategory>,
    category: ReportCategory?,
    onSelect: (ReportCategory) -> Unit,
    canSend: Boolean,
    onSend: () -> Unit,
    step: Int = 1,
    onStepChange: (Int) -> Unit = {},
    modifier: Modifier = Modifier,
    scrollState: ScrollState = rememberScrollState(),
) {
    val colorScheme = MaterialTheme.colorScheme
    // Whether the "Weitere …" category group is open; the initial value depends on the suggestions.
    var moreOpen by remember { mutableStateOf(reportMoreOpenAtStart(suggested, category)) }
    // Rebuilt on every recomposition from the current suggestions, choice and open state, so it
    // never holds its own copy.
    val model = reportCategoryButtons(suggested, category, moreOpen)
    // The "Andere" button has no category, so a tap on it only toggles the group. A real category
    // also calls onSelect.
    val onPick = remember(onSelect) {
        { button: ReportCategoryButton ->
            moreOpen = reportMoreOpenAfter(button.category, moreOpen)
            button.category?.let { onSelect(it) }
        }
    }
    Column(modifier.fillMaxWidth()) {
        // The weight gives the middle part whatever height is left after the warning and the send
        // button, and that bounded height is what ReportFitDisc fits the disc into.
        ReportFitDisc(scrollState, Modifier.weight(1f)) { discSize, compact ->
            if (title != null) {
                Text(title, style = MaterialTheme.typography.titleMedium, color = colorScheme.onSurface)
            }
            header?.invoke(discSize, compact)
            // The step value is shown as the count, and the stepper is locked while busy so the
            // count cannot change during sending.
            ReportCountStepper(step, onStepChange, enabled = !busy)
            meter?.let { m ->
                ReportLevelHeroSection { ReportLevelFig(displayedLevelDb = m.displayedDb, aria = m.accessibilityLabel) }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(reportFixIcon(fixState), null, tint = colorScheme.primary)
                Spacer(Modifier.width(8.dp))
                Text(fixLine, style = MaterialTheme.typography.bodyMedium, color = colorScheme.onSurfaceVariant)
            }
            // Offered only for a hand-set point that is not being sent.
            if (fixState == ReportFixState.MOVED && !busy) {
                TextButton(onClick = onMoveBack) { Text("Position angleichen") }
            }
            model.suggestions.forEach { b ->
                AlertSuggestionButton(b.label, selected = b.selected, onClick = { onPick(b) })
            }
            AlertMoreSuggestionsToggle(
                live = model.moreAvailable,
                expanded = model.moreShown,
                onClick = { moreOpen = !moreOpen },
            )
            photo()
            if (note != null) {
                Text(note, style = MaterialTheme.typography.bodySmall, color = colorScheme.error)
            }
        }
        // The divider only shows when the middle part actually scrolls.
        if (scrollState.canScrollForward || scrollState.canScrollBackward) {
            HorizontalDivider(color = colorScheme.outlineVariant)
        }
        Spacer(Modifier.height(10.dp))
        Row {
            Icon(
                Icons.Outlined.Info,
                null,
                Modifier.padding(top = 1.dp).size(16.dp),
                tint = colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                REPORT_SPOT_WARNING,
                color = colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(10.dp))
        ReportSendButton(onSend, canSend, busy, Modifier.fillMaxWidth())
    }
}

/**
 * Maps each fix-line state to its icon; the when has no else, so a new state needs an icon here.
 */
fun reportFixIcon(state: ReportFixState): ImageVector = when (state) {
    ReportFixState.SEARCHING -> AppIcons.locationSearching
    ReportFixState.FIX -> AppIcons.myLocation
    ReportFixState.MOVED -> AppIcons.editLocation
}

/**
 * Senden-Button des Meldung-Dialogs.
 *
 * @param compact schmaler Innenabstand; deaktiviert bleibt der Button in den Primärfarben.
 */
@Composable
fun ReportSendButton(
    onClick: () -> Unit,
    enabled: Boolean,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val colorScheme = MaterialTheme.colorScheme
    val colors = if (compact) {
        ButtonDefaults.buttonColors(
            disabledContainerColor = colorScheme.primary,
            disabledContentColor = colorScheme.onPrimary,
        )
    } else {
        ButtonDefaults.buttonColors()
    }
    // The height is a minimum, so a larger font can still make the button taller.
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = REPORT_SEND_HEIGHT),
        enabled = enabled,
        colors = colors,
        contentPadding = if (compact) {
            // The compact form has a plain horizontal padding and shows only the text, without the
            // send icon.
            PaddingValues(horizontal = 16.dp)
        } else {
            ButtonDefaults.ButtonWithIconContentPadding
        },
    ) {
        if (compact) {
            Text(stringResource(R.string.report_publish))
        } else {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Send,
                contentDescription = null,
            )
            Text(
                text = stringResource(R.string.report_publish),
                modifier = Modifier.padding(start = 8.dp),
            )
        }
    }
}

/** Misst zuerst den Inhalt ohne Kreis, berechnet daraus die Kreisgröße und setzt dann den eigentlichen Inhalt. */
@Composable
internal fun ReportFitDisc(
    discScroll: ScrollState,
    modifier: Modifier,
    sections: @Composable ColumnScope.(compact: Dp, scrollRest: Boolean) -> Unit,
) {
    // Composes the sections twice under separate slot ids. The "measure" pass is only measured and
    // never placed; only the "content" pass is drawn.
    SubcomposeLayout(modifier) { constraints ->
        val looseW = Constraints(maxWidth = constraints.maxWidth)

        // Höhe des Inhalts ohne Kreis messen
        val restMeasureHeight: Int = subcompose("measure") {
            // Measured with the width limit alone and no height limit, so the natural height comes
            // out even when it exceeds the dialog.
            Column {
                // The first pass gets an unspecified disc size and false as second flag.
                sections(Dp.Unspecified, false)
            }
        }.maxOfOrNull { item ->
            item.measure(looseW).height
        } ?: 0

        // Pixels are converted to dp for reportDiscDp. Example: 560 dp available and 380 dp of
        // other content gives a 180 dp disc. An unbounded height yields the maximum.
        val availDp = if (constraints.hasBoundedHeight) {
            constraints.maxHeight.toDp().value
        } else {
            Float.POSITIVE_INFINITY
        }

        val disc = reportDiscDp(
            availableDp = availDp,
            restDp = restMeasureHeight.toDp().value,
        )
        val discDp = disc.dp

        // The real pass sits in a vertical scroll tied to the caller's scroll state. If even the
        // minimum disc does not fit, the content scrolls, and ReportDialogBody shows its divider
        // from the same state.
        val discMeasure = subcompose("content") {
            Column(Modifier.verticalScroll(discScroll)) {
                sections(discDp, true)
            }
        }

        // Measured under the real constraints, unlike the first pass.
        val placeables = discMeasure.map { item ->
            item.measure(constraints)
        }

        // The layout takes the size of its largest child, or the minimum constraints if nothing
        // was emitted.
        val width = placeables.maxOfOrNull { it.width } ?: constraints.minWidth
        val height = placeables.maxOfOrNull { it.height } ?: constraints.minHeight

        layout(width, height) {
            // Every child sits at the top-left corner; the single Column fills the area itself.
            placeables.forEach { it.place(0, 0) }
        }
    }
}

/** Dialogfläche im Stil von AlertDialog für die Meldung. */
@Composable
fun ReportDialogLayout(
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Uses the AlertDialog shape, color and elevation, so the custom report layout looks like the
    // platform dialogs around it. The cancel button always sits below the content.
    Surface(
        modifier = modifier,
        shape = AlertDialogDefaults.shape,
        color = AlertDialogDefaults.containerColor,
        tonalElevation = AlertDialogDefaults.TonalElevation,
    ) {
        Column {
            content()
            TextButton(onClick = onCancel) {
                Text(stringResource(android.R.string.cancel))
            }
        }
    }
}

/** Symbol je Kategorie. */
fun reportCategoryIcon(cat: ReportCategory): ImageVector =
    when (cat) {
        // The when has no else branch, so each new ReportCategory value needs its own icon here.
        ReportCategory.MOTORRAD -> AppIcons.twoWheeler
        ReportCategory.AUTO -> AppIcons.car
        ReportCategory.LASTWAGEN -> AppIcons.truck
        ReportCategory.FLUGZEUG -> AppIcons.flight
        ReportCategory.POSER -> AppIcons.speed
        ReportCategory.ANDERE -> AppIcons.moreHoriz
        ReportCategory.HUPEN -> AppIcons.volumeUp
        ReportCategory.BAUSTELLE -> AppIcons.cone
        ReportCategory.GARTEN -> AppIcons.grass
        ReportCategory.BAHN -> AppIcons.train
    }

/** Kante je Position: die äusseren der Zeile gerundet, die inneren fast flach. */
fun reportSegmentShape(index: Int, count: Int): RoundedCornerShape {
    // Example with count 3: index 0 has 12 dp on its start corners and 4 dp on its end corners,
    // index 1 has 4 dp all round, index 2 is the mirror of index 0. With count 1 the single button
    // is both first and last, so it gets 12 dp all round.
    val outer = 12.dp
    val inner = 4.dp
    val first = index == 0
    val last = index == count - 1
    return RoundedCornerShape(
        topStart = if (first) outer else inner,
        topEnd = if (last) outer else inner,
        bottomEnd = if (last) outer else inner,
        bottomStart = if (first) outer else inner,
    )
}
/**
 * Shows the main row with the "Andere" toggle, and below it the extra row, which expands from the
 * top while open.
 */
@Composable
internal fun ReportCategoryRows(
    model: ReportCategoryRowsModel,
    enabled: Boolean,
    onTap: (ReportCategoryButton) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // The open state is passed on here, so the toggle in this row can report whether the group
        // is open.
        ReportSegmentRow(model.main, enabled, model.expanded, onTap)
        AnimatedVisibility(
            visible = model.expanded,
            enter = expandVertically(expandFrom = Alignment.Top) + fadeIn(),
            exit = shrinkVertically(shrinkTowards = Alignment.Top) + fadeOut(),
        ) {
            Column(modifier = Modifier.padding(top = REPORT_ROW_GAP)) {
                // Null here, so no button in the extra row carries an open or shut state.
                ReportSegmentRow(model.more, enabled, null, onTap)
            }
        }
    }
}

/**
 * Draws one row of joined buttons of equal width. Only the button without a category gets the
 * expanded flag.
 */
@Composable
private fun ReportSegmentRow(
    list: List<ReportCategoryButton>,
    enabled: Boolean,
    expanded: Boolean?,
    onTap: (ReportCategoryButton) -> Unit,
    minHeight: Dp = REPORT_CATEGORY_HEIGHT,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(REPORT_SEGMENT_GAP),
        verticalAlignment = Alignment.Top,
    ) {
        list.forEachIndexed { index, button ->
            CategoryButton(
                button = button,
                shape = reportSegmentShape(index, list.size),
                enabled = enabled,
                expanded = if (button.category != null) null else expanded,
                modifier = Modifier.weight(1f),
                minHeight = minHeight,
                onClick = { onTap(button) },
            )
        }
    }
}

/**
 * A selected category is drawn as a filled tonal button with a 2 dp primary border, any other one
 * as an outlined button. Both share the semantics and the icon content.
 */
@Composable
private fun CategoryButton(
    button: ReportCategoryButton,
    shape: RoundedCornerShape,
    enabled: Boolean,
    expanded: Boolean?,
    modifier: Modifier,
    minHeight: Dp = REPORT_CATEGORY_HEIGHT,
    onClick: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    val padding = PaddingValues(horizontal = 4.dp, vertical = 4.dp)
    // This is a minimum height, so longer content can make a button taller than minHeight.
    // Zustand auf/zu nur, wenn expanded gesetzt ist
    val buttonModifier = modifier.heightIn(min = minHeight).semantics {
        selected = button.selected
        contentDescription = reportCategoryDescription(button)
        if (expanded != null) {
            stateDescription = if (expanded) REPORT_MORE_OPEN else REPORT_MORE_SHUT
        }
    }
    // The toggle uses the horizontal dots icon, turned 90 degrees while the group is open. A
    // disabled button draws its icon at 38 percent alpha.
    val content: @Composable RowScope.() -> Unit = {
        val category = button.category
        Icon(
            imageVector = if (category != null) reportCategoryIcon(category) else AppIcons.moreHoriz,
            contentDescription = null,
            modifier = if (expanded == true) Modifier.rotate(90f) else Modifier,
            tint = if (enabled) colorScheme.primary else colorScheme.onSurface.copy(alpha = 0.38f),
        )
    }
    // Gewählte Kategorie: gefüllt und mit Rand.
    if (button.selected) {
        // With enabled false the button is disabled and the icon is drawn at 38 percent alpha.
        FilledTonalButton(onClick = onClick, modifier = buttonModifier, enabled = enabled, shape = shape,
            border = BorderStroke(2.dp, colorScheme.primary),
            contentPadding = padding, content = content)
    } else {
        OutlinedButton(onClick = onClick, modifier = buttonModifier, enabled = enabled, shape = shape,
            contentPadding = padding, content = content)
    }
}

/**
 * Lists what still has to be requested. Example: location needed and mic not granted gives
 * LocationFetcher.PERMISSIONS plus RECORD_AUDIO. With nothing missing the array is empty, and
 * openReportStep then launches no request.
 */
fun reportPermissions(
    needLocation: Boolean,
    micAllowed: Boolean,
): Array<String> {
    val missing = buildList {
        if (needLocation) addAll(LocationFetcher.PERMISSIONS)
        if (!micAllowed) add(Manifest.permission.RECORD_AUDIO)
    }
    return missing.toTypedArray()
}

/**
 * Builds the button for one real category: selected when it equals the current choice, suggested
 * when it appears in the suggestions.
 */
private fun reportCategoryButton(
    selected: ReportCategory?,
    suggestions: List<ReportCategory>,
    category: ReportCategory,
): ReportCategoryButton = ReportCategoryButton(
    category = category,
    label = category.label,
    icon = category,
    selected = category == selected,
    suggested = category in suggestions,
)

/**
 * Builds both rows. The toggle takes over the label and icon of a chosen extra category, so the
 * choice stays visible while the row is closed. Example: BAHN chosen, collapsed, HUPEN suggested
 * gives a toggle with BAHN's label, marked both selected and suggested. Once expanded, the toggle
 * drops the suggested mark.
 */
fun reportCategoryButtons(
    suggested: List<ReportCategory>,
    chosen: ReportCategory?,
    expanded: Boolean,
): ReportCategoryRowsModel {
    val selectedMore = chosen?.takeIf { it in REPORT_MORE_CATEGORIES }
    val more = ReportCategoryButton(
        category = null,
        label = selectedMore?.label ?: REPORT_MORE,
        icon = selectedMore,
        selected = selectedMore != null,
        suggested = !expanded && suggested.any { it in REPORT_MORE_CATEGORIES },
    )
    return ReportCategoryRowsModel(
        main = REPORT_MAIN_CATEGORIES.map { reportCategoryButton(chosen, suggested, it) } + more,
        more = REPORT_MORE_CATEGORIES.map { reportCategoryButton(chosen, suggested, it) },
        expanded = expanded,
    )
}

/**
 * Opens at start when the choice or any suggestion lies in the extra row. Example: LASTWAGEN
 * suggested gives true; only AUTO chosen and suggested gives false. POSER and ANDERE are in
 * neither list, so they never open it.
 */
fun reportMoreOpenAtStart(
    suggested: List<ReportCategory>,
    chosen: ReportCategory?,
): Boolean = chosen in REPORT_MORE_CATEGORIES || suggested.any { it in REPORT_MORE_CATEGORIES }

// Tapping "Andere" (null) toggles the more row; a main category closes it.
fun reportMoreOpenAfter(
    tapped: ReportCategory?,
    open: Boolean,
): Boolean = when (tapped) {
    // Any other tap, such as a category in the extra row, leaves the state as it is, so picking
    // one there keeps the row open.
    null -> !open
    in REPORT_MAIN_CATEGORIES -> false
    else -> open
}

/**
 * Builds the spoken label. Example: the toggle standing in for a chosen extra category reads
 * "Andere: " plus that category's label. A suggested AUTO button reads its label followed by ",
 * erkannt".
 */
fun reportCategoryDescription(button: ReportCategoryButton): String {
    val other = button.category == null && button.label != REPORT_MORE
    return buildString {
        if (other) append("Andere: ")
        append(button.label)
        if (button.suggested) append(", erkannt")
    }
}

/**
 * Keeps the count within 1 to 9 only by disabling the buttons at the ends; the new value itself is
 * handed back through onCount. Example: at 9 the plus button is disabled, and at 1 the minus
 * button.
 */
@Composable
fun ReportCountStepper(
    count: Int,
    onCount: (Int) -> Unit,
    enabled: Boolean = true,
) {
    val cs = MaterialTheme.colorScheme
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(REPORT_COUNT, color = cs.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        IconButton(
            onClick = { onCount(count - 1) },
            modifier = Modifier.size(40.dp),
            enabled = enabled && count > 1,
        ) { Icon(Icons.Filled.Remove, "Anzahl verringern") }
        Text(
            "$count",
            modifier = Modifier
                .widthIn(min = 16.dp)
                .semantics { contentDescription = "Anzahl $count" },
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
        )
        IconButton(
            onClick = { onCount(count + 1) },
            modifier = Modifier.size(40.dp),
            enabled = enabled && count < 9,
        ) { Icon(Icons.Filled.Add, "Anzahl erhöhen") }
    }
}

// Preselects a category only when exactly one was suggested.
fun reportPreselected(suggested: List<ReportCategory>): ReportCategory? =
    suggested.singleOrNull()

/**
 * The checks run in order: no accuracy shows the locating text, a moved point hides the accuracy,
 * and the drag hint is added only to a real fix. Example: accuracy 12 and draggable gives
 * "Standort ± 12 m · Karte verschiebbar".
 */
internal fun reportFixLine(accuracyM: Int?, moved: Boolean, draggable: Boolean): String = when {
    accuracyM == null -> REPORT_LOCATING
    moved -> REPORT_MOVED_LINE
    draggable -> "Standort ± $accuracyM m · $REPORT_DRAG_HINT"
    else -> "Standort ± $accuracyM m"
}

// A hand-set position is only accepted close to the GPS fix.
internal fun reportMovedPlace(fix: LocationPolicy.ReportOutcome.Fix, lat: Double, lon: Double): ReportPlace? {
    // Both points go through CellInput.fromLatLon; if either does not parse as Ok, the moved point
    // is rejected.
    val moved = CellInput.fromLatLon(lat, lon, "Standort") as? CellInput.Parsed.Ok ?: return null
    val gps = CellInput.fromLatLon(fix.lat, fix.lon, "Standort") as? CellInput.Parsed.Ok ?: return null
    // Rejects points farther than 2000 + 10 = 2010 from the fix, taken as hypot of the e and n
    // differences. Example: differences of 1500 and 1400 give about 2052, so the result is null.
    if (hypot(moved.e - gps.e, moved.n - gps.n) > REPORT_MAX_MOVE_M + REPORT_MOVE_SLACK_M) return null
    // An accepted point gets the fixed manual accuracy of 15 m and the cell of the moved point,
    // not the cell of the fix.
    return ReportPlace(lat, lon, MANUAL_ACCURACY_M, moved.cell)
}

/**
 * A hand-set place wins outright; otherwise the fix supplies position, accuracy and cell.
 */
internal fun reportPlace(fix: LocationPolicy.ReportOutcome.Fix, moved: ReportPlace?): ReportPlace =
    moved ?: ReportPlace(fix.lat, fix.lon, fix.accuracyM, fix.cell)

/**
 * A Problem is checked first, so it fails the report even before a tap. Without a tap the result
 * is READY; after a tap it is WAIT while no outcome exists, and SEND once a fix is there.
 */
internal fun reportNext(fix: LocationPolicy.ReportOutcome?, sendTapped: Boolean): ReportNext =
    if (fix is LocationPolicy.ReportOutcome.Problem) ReportNext.FAILED
    else if (!sendTapped) ReportNext.READY
    else if (fix == null) ReportNext.WAIT
    else ReportNext.SEND

/**
 * True only before the first tap and while no Problem is known; the fix may still be missing.
 */
internal fun reportSendEnabled(fix: LocationPolicy.ReportOutcome?, sendTapped: Boolean): Boolean =
    reportNext(fix, sendTapped) == ReportNext.READY
/**
 * Offers a way out of the Failed dialog: app settings for a refused or approximate-only grant,
 * system location settings when location is off. Any other outcome shows no button.
 */
@Composable
fun LocationSettingsButton(
    context: Context,
    outcome: LocationPolicy.Outcome,
) {
    when (outcome) {
        LocationPolicy.Outcome.ApproximateOnly,
        LocationPolicy.Outcome.PermissionDenied,
        -> OutlinedButton(onClick = { openAppSettings(context) }, modifier = Modifier.fillMaxWidth()) {
            Text("Einstellungen öffnen")
        }
        LocationPolicy.Outcome.LocationOff ->
            OutlinedButton(onClick = { openLocationSettings(context) }, modifier = Modifier.fillMaxWidth()) {
                Text("Standortdienste einschalten")
            }
        else -> Unit
    }
}

/**
 * Opens this app's details page through a package URI. NEW_TASK lets a non-activity context start
 * it, and a device without that screen just does nothing.
 */
fun openAppSettings(context: Context) {
    try {
        context.startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (e: ActivityNotFoundException) {
    }
}

/**
 * Same pattern for the system location settings: a missing settings screen is caught and silently
 * ignored.
 */
fun openLocationSettings(context: Context) {
    try {
        context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
    }
}

// Tapping the already chosen category clears the choice.
fun reportSelectAfter(chosen: ReportCategory?, tapped: ReportCategory): ReportCategory? =
    if (chosen == tapped) null else tapped
