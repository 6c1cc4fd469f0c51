package ch.elmera.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ch.elmera.app.AppContainer
import ch.elmera.app.location.LocationFetcher
import ch.elmera.app.location.LocationPolicy
import ch.elmera.app.service.LiveState
import ch.elmera.app.service.MeasurementService
import ch.elmera.app.upload.CellInput
import ch.elmera.app.upload.NoiseSecret
import ch.elmera.app.upload.ShareDecision
import ch.elmera.app.upload.UploadModule
import ch.elmera.app.upload.UploadState
import ch.elmera.dsp.geo.LocationNoise
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Drives the map-sharing flow: consent → locate → a shifted point attached to the running
 * measurement. The location decisions come from [LocationPolicy]; the host forwards
 * foreground/background/stop events and the permission result.
 */
class ShareController(
    private val app: Context,
    private val container: AppContainer,
    private val scope: CoroutineScope,
) {
    private val upload: UploadModule get() = container.upload

    /** The sharing dialog currently shown, or null. */
    var dialog by mutableStateOf<ShareDialog?>(null)
        internal set

    private var job: Job? = null

    /** Launches the system location-permission request; set by the host. */
    internal var requestPermission: () -> Unit = {}

    private val store: UploadState get() = container.upload.store

    /**
     * Entry point for a user tap that starts a measurement. `unterwegs` starts without asking for
     * sharing consent. Otherwise the first run asks for consent, and with sharing on a point is located.
     */
    fun start(unterwegs: Boolean = false) {
        // Unterwegs bypasses the consent check and never locates a point.
        if (unterwegs) {
            MeasurementService.start(app, unterwegs = true)
            return
        }
        val s = store.state.value
        when {
            s.shareDecision == ShareDecision.UNDECIDED ->
                dialog = ShareDialog.Consent(startMeasurement = true)  // first-ever run: measure + ask
            s.enabled -> {
                // Sharing on: start measuring and locate a point for it.
                MeasurementService.start(app)
                wantPoint(prompt = true)
            }
            else -> {
                // Sharing decided off: just measure.
                MeasurementService.start(app)
            }
        }
    }

    /** Turns map sharing on. Asks for consent if `ask` is set or no decision has been made yet. */
    fun switchOn(ask: Boolean) {
        val s = store.state.value
        if (ask || s.shareDecision == ShareDecision.UNDECIDED) {
            dialog = ShareDialog.Consent(startMeasurement = false)
        } else {
            enableAndLocate()
        }
    }

    /** Turns map sharing off: cancel any in-flight locate, disable uploads, reapply the schedule. */
    fun switchOff() {
        // This stops a locate in progress. An attach already launched in the app scope is not
        // cancelled by it.
        job?.cancel(); upload.uploader.disable(); upload.applySchedule()
        container.shareLocate.value = LocateState.Idle
    }

    /** Consent granted: enable sharing; then optionally measure + locate. */
    fun consentYes(startMeasurement: Boolean) {
        dialog = null
        if (startMeasurement) {
            enable()
            MeasurementService.start(app)
            wantPoint(prompt = true)
        } else enableAndLocate()
    }

    /** Consent declined. Never leaves a half-enabled upload schedule. */
    fun consentNo(startMeasurement: Boolean) {
        dialog = null
        // Skips the disable and reschedule when sharing is already decided off and disabled, so a
        // repeated decline does no work.
        if (store.state.value.shareDecision != ShareDecision.NO || store.state.value.enabled) {
            upload.uploader.disable(); upload.applySchedule()
        }
        if (startMeasurement) MeasurementService.start(app)
    }

    fun dismiss() { dialog = null }

    /** Handles a tap on the sharing status. */
    fun onStatus(action: ShareAction) {
        when (action) {
            ShareAction.TURN_ON -> switchOn(ask = true)
            ShareAction.LOCATION_OPTIONS -> dialog = ShareDialog.LocationOptions
            ShareAction.NONE, ShareAction.OPEN_MAP, ShareAction.OPEN_SHARE -> Unit
        }
    }

    /**
     * Schedules an early upload in addition to the regular schedule.
     */
    private fun enable() { upload.uploader.enable(); upload.applySchedule(); upload.uploadSoon(5) }

    /** Enable without asking again, then locate if a measurement without a point is running. */
    private fun enableAndLocate() {
        enable()
        val live = container.live.value
        // `starting` counts, so a measurement that is still spinning up also gets a point.
        // Unterwegs runs never get one.
        if ((live.running || live.starting) && live.sharedPoint == null && !live.unterwegs) wantPoint(prompt = true)
    }

    /** Mark a point as wanted and try to get one. `prompt` = user-initiated (may show the system dialog). */
    private fun wantPoint(prompt: Boolean) { container.shareLocate.value = LocateState.Pending; tryLocate(prompt) }

    /**
     * Locate now if precise permission is granted. Otherwise `prompt` requests the permission, and
     * without `prompt` the missing permission is recorded as [LocateState.Failed].
     */
    fun tryLocate(prompt: Boolean) {
        // Closing any dialog here means "Erneut versuchen" in the location options also dismisses
        // that dialog.
        dialog = null
        when (LocationFetcher.permission(app)) {
            LocationPolicy.Permission.PRECISE -> runFix()
            LocationPolicy.Permission.APPROXIMATE_ONLY ->
                if (prompt) requestPermission()
                else container.shareLocate.value = LocateState.Failed(LocationPolicy.Outcome.ApproximateOnly)
            LocationPolicy.Permission.DENIED ->
                if (prompt) requestPermission()
                else container.shareLocate.value = LocateState.Failed(LocationPolicy.Outcome.PermissionDenied)
        }
    }

    /** The permission request returned: retry without prompting again. */
    internal fun onPermissionResult() = tryLocate(prompt = false)

    private fun noise() = LocationPolicy.Noise(
        NoiseSecret.getOrCreate(store), store.state.value.sigmaM,
    )

    private fun runFix() {
        // Only one locate runs at a time, so an older fix cannot overwrite the state after a newer
        // one starts.
        job?.cancel()
        container.shareLocate.value = LocateState.Locating
        job = scope.launch {
            val out = LocationFetcher.locate(app, noise())
            when (out) {
                is LocationPolicy.Outcome.Shifted -> attach(out.point)
                else -> container.shareLocate.value = LocateState.Failed(out)
            }
        }
    }

    /** A pasted location was accepted: attach it as the shared point. */
    fun pasted(parsed: CellInput.Parsed.Ok) {
        dialog = null
        // A pasted location goes through the same noise as a located one, so it is shifted before
        // it is attached.
        attach(LocationPolicy.fromPasted(parsed, noise()).point)
    }

    /** Attach the point to the running measurement, waiting for it to start if needed. */
    private fun attach(point: ch.elmera.dsp.geo.LocationNoise.Point) {
        // Runs in the app scope so the attach survives the controller's scope.
        container.appScope.launch {
            // Waits up to START_WAIT_MS (60 s) for any running measurement. On timeout this is
            // null, so the point is dropped and the state still ends as Idle below.
            val shareCard: LiveState? = withTimeoutOrNull(START_WAIT_MS) {
                container.live.first { it.running }
            }
            var attached = false
            if (shareCard != null && !shareCard.unterwegs) {
                // Up to 20 tries 500 ms apart, so about 10 s of retrying. The loop also stops as
                // soon as the measurement is no longer running.
                var tries = 0
                while (true) {
                    // Retry while the measurement is still running; give up after it stops.
                    if (container.measurements.attachPoint(shareCard.measurementStartMs, point)) { attached = true; break }
                    if (!container.live.value.running) break
                    delay(500); if (++tries >= 20) break
                }
            }
            // The null check is repeated so shareCard can be used as non-null below.
            if (attached && shareCard != null) {
                // Show the point on the live state, but only if the same measurement is still running.
                container.live.update {
                    // Matches on measurementStartMs so a point never lands on a different, later
                    // measurement that started after the attach began.
                    if (it.running && it.measurementStartMs == shareCard.measurementStartMs) it.copy(sharedPoint = point)
                    else it
                }
                upload.pointAttached(shareCard.measurementStartMs)
            }
            // Always reset, even when the attach timed out or failed. Because onForeground only
            // retries from Pending or Failed, a dropped point is not retried silently.
            container.shareLocate.value = LocateState.Idle
        }
    }

    /** Back in the foreground: silently retry locating if a running shared measurement still lacks a point. */
    internal fun onForeground() {
        val live = container.live.value
        val s = store.state.value
        val st = container.shareLocate.value
        // Locating and Idle are skipped, so a fix in progress is not restarted and nothing is
        // located when no point is wanted.
        if (live.running && !live.unterwegs && live.sharedPoint == null && s.enabled &&
            (st is LocateState.Pending || st is LocateState.Failed)
        ) tryLocate(prompt = false)
    }

    /** Went to the background: stop an in-flight locate and mark the point as still wanted. */
    internal fun onBackground() {
        val j = job
        // Only an active job is reset to Pending. A finished locate keeps its Idle or Failed
        // result.
        if (j?.isActive == true) { job?.cancel(); container.shareLocate.value = LocateState.Pending }
    }

    /** Activity is stopping: cancel the locate job and close the location dialogs. */
    internal fun onStopped() {
        job?.cancel(); container.shareLocate.value = LocateState.Idle
        // A consent dialog stays open across a stop. Only the location dialogs are closed.
        if (dialog == ShareDialog.LocationOptions || dialog == ShareDialog.Paste) dialog = null
    }

    /** Composes the current sharing dialog. */
    @Composable
    fun Dialogs() {
        val context = LocalContext.current
        when (val d = dialog) {
            null -> Unit
            is ShareDialog.Consent -> {
                val s by store.state.collectAsStateWithLifecycle()
                Dialog(onDismissRequest = ::dismiss) {
                    ConsentDialogContent(
                        s.sigmaM,
                        { consentYes(d.startMeasurement) },
                        { consentNo(d.startMeasurement) },
                    )
                }
            }
            ShareDialog.LocationOptions -> {
                val locate by container.shareLocate.collectAsStateWithLifecycle()
                val outcome = (locate as? LocateState.Failed)?.outcome
                AlertDialog(
                    onDismissRequest = ::dismiss,
                    confirmButton = {},
                    dismissButton = {
                        TextButton(onClick = ::dismiss) { Text("Schließen") }
                    },
                    title = { Text("Standort") },
                    text = {
                        Column {
                            if (outcome != null) Text(STATUS_NO_POINT_HINT)
                            TextButton(onClick = { tryLocate(prompt = true) }) { Text("Erneut versuchen") }
                            TextButton(onClick = { dialog = ShareDialog.Paste }) { Text("Standort manuell eingeben") }
                            TextButton(onClick = {
                                context.startActivity(
                                    Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", context.packageName, null),
                                    ),
                                )
                            }) { Text("App-Einstellungen") }
                        }
                    },
                )
            }
            ShareDialog.Paste -> {
                // The text resets whenever the paste dialog is opened again, because this branch
                // leaves composition when the dialog changes.
                var text by remember { mutableStateOf("") }
                // Blank input gives null, so an empty field shows no error text and keeps
                // "Übernehmen" disabled.
                val parsed = if (text.isBlank()) null else CellInput.parse(text)
                AlertDialog(
                    onDismissRequest = ::dismiss,
                    confirmButton = {
                        TextButton(
                            onClick = { if (parsed is CellInput.Parsed.Ok) pasted(parsed) },
                            enabled = parsed is CellInput.Parsed.Ok,
                        ) { Text("Übernehmen") }
                    },
                    dismissButton = {
                        TextButton(onClick = ::dismiss) { Text("Abbrechen") }
                    },
                    title = { Text("Standort einfügen") },
                    text = {
                        Column {
                            OutlinedTextField(value = text, onValueChange = { text = it }, singleLine = true)
                            if (parsed is CellInput.Parsed.Error) Text(parsed.message)
                        }
                    },
                )
            }
        }
    }

    companion object {
        /** How long to wait for a measurement to start before the point is dropped. */
        const val START_WAIT_MS = 60_000L

        const val STATUS_NO_POINT_HINT = "F\u00fcr die Karte braucht die Messung einen Standort."
    }
}
