package ch.elmera.app.ui

import android.Manifest
import android.content.pm.PackageManager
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
    val context = LocalContext.current
    val container = context.container
    val scope = rememberCoroutineScope()
    var step by remember { mutableStateOf<ReportStep?>(null) }
    var elapsedSec by remember { mutableStateOf(0L) }
    var levelCurve by remember { mutableStateOf(emptyList<Float>()) }
    var pending by remember { mutableStateOf<ReportPreset?>(null) }
    var window by remember { mutableStateOf<LocationPolicy.ReportOutcome?>(null) }
    var reportError by remember { mutableStateOf<Error?>(null) }
    var showError by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var canSend by remember { mutableStateOf(true) }
    var attempt by remember { mutableStateOf(1) }
    val videoEnabled = ReportVideos.enabled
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

    // Remembered once, but it reads step through its state delegate, so it always sees the step at
    // the moment a result arrives, not the step at first composition.
    val onMediaResult: (ReportMediaResult) -> Unit = remember {
        {
                result: ReportMediaResult ->
            when (result) {
                ReportMediaResult.Cancelled -> Unit
                is ReportMediaResult.Draft ->
                    if (step == ReportStep.Report) {
                        // This must run before the new file is assigned: dropDraft deletes
                        // whatever draftFile holds, so the previous capture is removed and its
                        // viewer closed, and the new clip is kept.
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

    var filmingFile by remember { mutableStateOf<File?>(null) }
    var isFilming by remember { mutableStateOf(false) }
    val levelMeter = remember { ReportLevelMeter() }
    var hasMic by remember { mutableStateOf(ReportLevelUi.hasMic(context)) }
    var fixAtStart by remember { mutableStateOf<android.location.Location?>(null) }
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

    val launchPermsFreshest = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { answers: Map<String, @JvmSuppressWildcards Boolean> ->
        needAsked = false
        // hasMic only ever turns true here. A denied mic leaves the earlier value and is requested
        // again on the next open.
        if (answers[Manifest.permission.RECORD_AUDIO] == true) hasMic = true
        // The report needs a location; without a mic it still opens, just without the level meter.
        val located = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        // Either fine or coarse access is enough to open the report, so a user who picked
        // approximate location still gets in.
        if (located) {
            // The report timer restarts from zero every time the report step opens.
            elapsedSec = 0L
            step = ReportStep.Report
        } else {
            // Without any location access the whole flow is reset instead of opening the report.
            cancel()
        }
    }

    // Asks for whatever location/mic access is missing, then opens the report dialog.
    fun openReport() {
        val missing = buildList {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                // Fine and coarse are requested together so the system dialog can offer the
                // approximate option. A user who granted only coarse is asked again on every open,
                // because only fine is checked here.
                add(Manifest.permission.ACCESS_FINE_LOCATION)
                add(Manifest.permission.ACCESS_COARSE_LOCATION)
            }
            if (!hasMic) add(Manifest.permission.RECORD_AUDIO)
        }
        // If nothing is missing, the report opens at once with no permission launch, so the
        // callback above never runs.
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
        // cancel() clears the previous run first, deleting any leftover draft. levelCurve is not
        // reset by cancel(), so it is cleared here.
        cancel()
        levelCurve = emptyList()
        pending = from
        step = ReportStep.Consent
    }

    when (val current = step) {
        null -> Unit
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
            val running = container.live.collectAsState().value.running
            val fix = window as? LocationPolicy.ReportOutcome.Fix
            val errorShown = showError
            // Tapping outside does not close the dialog and lose the capture. A back press still
            // reaches onDismissRequest and cancels the report.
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
            // A local copy is needed because draftFile is a delegated var and cannot be smart-cast
            // to non-null.
            val existingDraftFile = draftFile
            // The viewer is composed only while the report step is open, the viewer flag is set
            // and a file exists.
            if (hasDraft && existingDraftFile != null) {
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

    // Keyed on preset, so a new preset restarts the flow. Once the caller clears it to null, the
    // rerun does nothing.
    LaunchedEffect(preset) {
        if (preset != null) {
            begin(preset)
            onPresetConsumed()
        }
    }

    // The returned action always starts without a preset. It is kept stable across recompositions
    // unless one of the keys changes.
    return remember(container, levelMeter, context, scope, onQueued, launchPermsFreshest) {
        {
            begin(null)
        }
    }
}
