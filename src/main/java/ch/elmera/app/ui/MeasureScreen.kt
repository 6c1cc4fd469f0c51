package ch.elmera.app.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ch.elmera.app.R
import ch.elmera.app.container
import ch.elmera.app.location.LocationFetcher
import ch.elmera.app.location.LocationPolicy
import ch.elmera.app.service.LiveState
import ch.elmera.app.service.MeasurementService
import ch.elmera.app.upload.CompassReading
import ch.elmera.app.upload.ReportCategory
import ch.elmera.app.upload.ReportLevel
import ch.elmera.app.upload.UploadSnapshot
import java.io.File
import kotlinx.coroutines.Job

/** Sizes of the idle stage. */
val IDLE_LOGO_SIZE: Dp = 120.dp
val IDLE_LOGO_SIZE_REPORTS: Dp = 88.dp
val STACK_HINT_GAP: Dp = 4.dp
val STACK_GROUP_GAP: Dp = 16.dp
val STACK_BUTTON_HEIGHT: Dp = 56.dp

/** How a sharing status looks. */
enum class StatusIcon(val image: ImageVector) { OK(Icons.Filled.CheckCircle), PROBLEM(Icons.Filled.Warning) }

/** The sharing status: its line, what a tap on it does and its icon. */
data class ShareStatus(val text: String, val action: ShareAction, val icon: StatusIcon)

/** The sharing status from the upload state and the locate state; null while sharing is off by choice. */
fun shareStatus(s: UploadSnapshot, locate: LocateState): ShareStatus? = when {
    !s.enabled -> if (s.shareDecision == ch.elmera.app.upload.ShareDecision.NO) null
    else ShareStatus("Teilen mit der Lärmkarte ist aus.", ShareAction.TURN_ON, StatusIcon.PROBLEM)
    s.authFailed || s.lastError != null -> ShareStatus(s.lastError ?: "", ShareAction.OPEN_SHARE, StatusIcon.PROBLEM)
    locate is LocateState.Failed -> ShareStatus(ShareController.STATUS_NO_POINT_HINT, ShareAction.LOCATION_OPTIONS, StatusIcon.PROBLEM)
    else -> ShareStatus("Geteilt mit der Lärmkarte.", ShareAction.OPEN_MAP, StatusIcon.OK)
}

/** The idle stage shows the statuses that ask for something. */
fun showOnIdle(status: ShareStatus): Boolean = status.icon == StatusIcon.PROBLEM

@Composable
fun StatusChip(status: ShareStatus, onAction: (ShareAction) -> Unit, modifier: Modifier = Modifier) {
    AssistChip(
        onClick = { onAction(status.action) }, modifier = modifier,
        label = { Text(status.text) }, leadingIcon = { Icon(status.icon.image, contentDescription = null) },
    )
}

@Composable
fun AppLogo(size: Dp) {
    Image(
        painterResource(R.drawable.ic_launcher_foreground), contentDescription = null,
        modifier = Modifier.size(size).background(colorResource(R.color.logo_background), CircleShape),
    )
}

@Composable
fun BigReportButton(onTap: () -> Unit, enabled: Boolean) {
    Button(
        onClick = onTap, enabled = enabled, modifier = Modifier.fillMaxWidth().height(STACK_BUTTON_HEIGHT),
        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
    ) { Text(REPORT_BUTTON, style = stackButtonLabel()) }
}

@Composable
fun StackHint(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
fun stackButtonLabel(): TextStyle = MaterialTheme.typography.titleMedium

/** The "Mehr" sheet: the three ways to use the app and where to put the phone. */
@Composable
fun ColumnScope.MoreSheetContent(hasUnterwegs: Boolean) {
    Text(MORE_LABEL, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(horizontal = SCREEN_GUTTER))
    (if (hasUnterwegs) THREE_WAYS else THREE_WAYS.dropLast(1)).forEach {
        Text("• $it", style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(horizontal = SCREEN_GUTTER, vertical = 4.dp))
    }
    Text(PLACEMENT_HINT, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(SCREEN_GUTTER))
}

/** The share controller of the screen, provided by [AppRoot]. */
val LocalShareController: ProvidableCompositionLocal<ShareController?> = staticCompositionLocalOf { null }

/**
 * The share controller for the app's screens, wired to the location permission and to the
 * activity's lifecycle.
 */
@Composable
fun rememberShareController(): ShareController? {
    val app = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    val controller = remember { ShareController(app, app.container, scope) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        controller.onPermissionResult()
    }
    controller.requestPermission = { launcher.launch(LocationFetcher.PERMISSIONS) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle, controller) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> controller.onForeground()
                Lifecycle.Event.ON_PAUSE -> controller.onBackground()
                Lifecycle.Event.ON_STOP -> controller.onStopped()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    return controller
}

/** The Messen tab: the idle stage, or the running measurement with its level and Stop. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MeasureScreen(
    modifier: Modifier = Modifier,
    onNavigate: (Screen) -> Unit,
    preset: ReportPreset?,
    onPresetUsed: () -> Unit,
    onOpenCalibration: () -> Unit,
) {
    val context = LocalContext.current
    val container = context.container
    val live by container.live.collectAsStateWithLifecycle()
    val calibration by container.calibrationStatus.collectAsStateWithLifecycle()
    val upload by container.upload.store.state.collectAsStateWithLifecycle()
    val locate by container.shareLocate.collectAsStateWithLifecycle()
    val controller = LocalShareController.current
    val report = rememberReportFlow(preset, onPresetUsed)
    var micDenied by remember { mutableStateOf(false) }
    val pendingStart = remember { mutableStateOf<Boolean?>(null) }
    // Unterwegs asks for notifications only once the microphone is allowed, then starts.
    val askUnterwegs = LoudAlerts.rememberUnterwegsPermission { controller?.start(true) }
    val go = { unterwegs: Boolean -> if (unterwegs) askUnterwegs() else controller?.start(false) }
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val unterwegs = pendingStart.value
        pendingStart.value = null
        micDenied = !granted
        if (granted && unterwegs != null) go(unterwegs)
    }
    val start = { unterwegs: Boolean ->
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            micDenied = false
            go(unterwegs)
        } else {
            pendingStart.value = unterwegs
            micLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
    val onStatus: (ShareAction) -> Unit = { action ->
        when (action) {
            ShareAction.OPEN_MAP -> onNavigate(Screen.MAP)
            ShareAction.OPEN_SHARE -> onNavigate(Screen.SHARE)
            else -> controller?.onStatus(action)
        }
    }
    val shown = if (micDenied) live.copy(error = MIC_DENIED) else live
    if (live.running) {
        RunningStage(shown, modifier, onReport = report.open, onStop = { MeasurementService.stop(context) })
    } else {
        val more = remember { mutableStateOf(false) }
        BoxWithConstraints(modifier.fillMaxSize()) {
            IdleMeasureBoxContent(
                calibration = calibration, onReport = report.open, cs = MaterialTheme.colorScheme, live = shown,
                shareStatus = shareStatus(upload, locate), onCalibrate = onOpenCalibration, onShareStatus = onStatus,
                calibrating = false, onStart = { start(false) }, onUnterwegs = { start(true) },
                storageNotice = {}, updateLine = { UpdateReminderLine() }, more = more,
            )(this)
        }
        if (more.value) {
            ModalBottomSheet(onDismissRequest = { more.value = false }, content = idleMeasureSheetContent { start(true) })
        }
    }
    report.Dialogs()
}

@Composable
private fun RunningStage(live: LiveState, modifier: Modifier, onReport: () -> Unit, onStop: () -> Unit) {
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(SCREEN_GUTTER),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ScreenTitle("Messen", Modifier.align(Alignment.Start))
        val since = Fmt.hm(live.measurementStartMs)
        Text(if (live.unterwegs) unterwegsLine(since) else runningLine(since), textAlign = TextAlign.Center)
        Text(
            "${Fmt.db(live.lafDb, 0)} dB(A)", style = MaterialTheme.typography.displayMedium,
            color = if (live.calibrated) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text("Mittel der letzten Minute: ${Fmt.db(live.laeq60sDb, 0)} dB(A)" + if (live.calibrated) "" else " (Richtwert)")
        live.micStatus?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        live.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Spacer(Modifier.height(8.dp))
        BigReportButton(onReport, enabled = true)
        OutlinedButton(onClick = onStop, modifier = Modifier.fillMaxWidth().height(STACK_BUTTON_HEIGHT)) {
            Text(STOP_BUTTON, style = stackButtonLabel())
        }
    }
}

/** The state of the report flow that the measure tab hosts; [open] starts a report now. */
internal class ReportFlow(val open: () -> Unit, private val dialogs: @Composable () -> Unit) {
    @Composable
    fun Dialogs() = dialogs()
}

/** Hosts the report flow's states, permission request, camera and dialogs. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun rememberReportFlow(preset: ReportPreset?, onPresetUsed: () -> Unit): ReportFlow {
    val context = LocalContext.current
    val container = context.container
    val scope = rememberCoroutineScope()
    val meter = remember { ReportLevelMeter() }
    val step = remember { mutableStateOf<ReportStep?>(null) }
    val fixOutcome = remember { mutableStateOf<LocationPolicy.ReportOutcome?>(null) }
    val moved = remember { mutableStateOf<ReportPlace?>(null) }
    val micAllowed = remember { mutableStateOf(false) }
    val job = remember { mutableStateOf<Job?>(null) }
    val sending = remember { mutableStateOf(false) }
    val chosen = remember { mutableStateOf<ReportCategory?>(null) }
    val chosenReading = remember { mutableStateOf<CompassReading?>(null) }
    val chosenLevel = remember { mutableStateOf<ReportLevel?>(null) }
    val tapMs = remember { mutableStateOf(0L) }
    val count = remember { mutableStateOf(1) }
    val draft = remember { mutableStateOf<File?>(null) }
    val viewingDraft = remember { mutableStateOf(false) }
    val photoNote = remember { mutableStateOf<String?>(null) }
    val draggable = remember { mutableStateOf(false) }
    val directionOn = remember { mutableStateOf(true) }
    val askedLocation = remember { mutableStateOf(false) }
    val suggested = remember { mutableStateOf<List<ReportCategory>?>(null) }
    val onQueued = remember { { } }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
        onPermissionResult(
            context, step, micAllowed, askedLocation, scope, job, fixOutcome, sending, chosen, chosenReading, chosenLevel,
            container, onQueued, moved, tapMs, count, draft, draggable, photoNote, viewingDraft, directionOn, results,
        )
    }
    val onMedia: (ReportMediaResult) -> Unit = remember {
        { result ->
            when (result) {
                ReportMediaResult.Cancelled -> Unit
                is ReportMediaResult.Draft ->
                    if (step.value == ReportStep.Report) {
                        dropDraft(draft, viewingDraft)
                        draft.value = result.file
                    } else {
                        result.file.delete()
                    }
                is ReportMediaResult.Note -> photoNote.value = result.text
            }
        }
    }
    val video = ReportVideos.enabled
    val camera = if (video) rememberReportVideoCamera(onMedia) else rememberReportPhotoCamera(onMedia)
    LaunchedEffect(preset) {
        applyReportPreset(
            preset, onPresetUsed, container, job, step, fixOutcome, chosen, sending, chosenReading, draft, viewingDraft,
            photoNote, moved, chosenLevel, draggable, directionOn, count, tapMs, suggested, meter, context, permission,
            micAllowed, scope, onQueued, askedLocation,
        )
    }
    val open = {
        beginReport(
            container, job, step, fixOutcome, chosen, sending, chosenReading, draft, viewingDraft, photoNote, moved,
            chosenLevel, draggable, directionOn, count, tapMs, suggested, meter, context, permission, micAllowed, scope,
            onQueued, askedLocation, System.currentTimeMillis(), emptyList(),
        )
    }
    return ReportFlow(open) {
        val openButton: @Composable () -> Unit = {
            ReportOpenButton(
                container, meter, context, scope, onQueued, permission, step, fixOutcome, moved, micAllowed, job, sending,
                chosen, chosenReading, chosenLevel, tapMs, count, draft, viewingDraft, photoNote, draggable, directionOn,
                askedLocation,
            )
        }
        when (val s = step.value) {
            null -> Unit
            ReportStep.Consent -> AlertDialog(
                onDismissRequest = { step.value = null },
                confirmButton = openButton,
                dismissButton = { ReportStepResetButton(step) },
                title = { ConsentDialogTitle() },
                text = { ConsentDialogContent() },
            )
            ReportStep.Report -> {
                val reading = ReportDirectionUi.rememberReading()
                val live by container.live.collectAsStateWithLifecycle()
                ReportLevelEffect(meter, micAllowed.value && !viewingDraft.value)
                BasicAlertDialog(
                    onDismissRequest = {
                        cancelReport(job, step, fixOutcome, chosen, sending, chosenReading, draft, viewingDraft, photoNote, moved, chosenLevel, draggable, directionOn, count)
                    },
                    modifier = Modifier.fillMaxWidth(0.94f),
                    properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false),
                ) {
                    ReportDialogLambda(
                        job, step, fixOutcome, chosen, sending, chosenReading, draft, viewingDraft, photoNote, moved,
                        chosenLevel, draggable, directionOn, count, reading, live.running, meter,
                        fixOutcome.value as? LocationPolicy.ReportOutcome.Fix, sending.value, context, container, onQueued,
                        suggested, tapMs, micAllowed, video, camera,
                    )()
                }
                val file = draft.value
                if (viewingDraft.value && file != null) {
                    ReportVideoViewer(file, live.running, { dropDraft(draft, viewingDraft) }, { viewingDraft.value = false })
                }
            }
            is ReportStep.Failed -> AlertDialog(
                onDismissRequest = { step.value = null },
                confirmButton = openButton,
                dismissButton = { ReportStepResetButton(step) },
                title = { FailedDialogTitle() },
                text = { FailedDialogContent(s, context) },
            )
        }
    }
}
