package ch.elmera.app.upload

import android.content.Context
import android.net.ConnectivityManager
import ch.elmera.app.BuildConfig
import ch.elmera.app.data.AppDatabase
import ch.elmera.app.data.CalibrationRepository
import ch.elmera.app.data.Recalibrator
import ch.elmera.app.service.LiveState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The upload side of the app: the stored upload and report state, the [uploader], the
 * periodic schedule while sharing is on, runs soon after a change, and the live cadence of
 * [LiveUploadPlan] while a measurement with a point runs.
 *
 * The server address is [BuildConfig.API_BASE]; the system property [API_BASE_PROPERTY] points
 * it elsewhere (a stand-in on this machine, for example).
 */
class UploadModule(private val context: Context, db: AppDatabase, calibrations: CalibrationRepository) {
    val store = UploadState(context)
    val reports = ReportState(context)

    @Volatile
    private var live: StateFlow<LiveState>? = null

    val uploader = Uploader(
        UploadClient(System.getProperty(API_BASE_PROPERTY) ?: BuildConfig.API_BASE),
        store,
        RoomUploadSource(context, db, calibrations),
        reports,
        BuildConfig.VERSION_NAME,
        BuildConfig.VERSION_CODE,
        // While recording, rows leave the phone only once the motion detector could have caught up.
        holdMs = { if (live?.value?.running == true) Uploader.MOTION_HOLD_MS else 0L },
    )

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var schedule: Job? = null
    private var soon: Job? = null

    /** Runs every [PERIOD_MS] while sharing is on (on Wi-Fi only when so set); stops when off. */
    @Synchronized
    fun applySchedule() {
        schedule?.cancel()
        schedule = null
        if (!store.state.value.enabled) return
        schedule = scope.launch {
            while (true) {
                delay(PERIOD_MS)
                if (networkAllowed()) uploader.run()
            }
        }
    }

    /** One run after [delaySeconds]; a newer call replaces a pending one. */
    @Synchronized
    fun uploadSoon(delaySeconds: Long) {
        soon?.cancel()
        soon = scope.launch {
            delay(delaySeconds * 1000)
            if (store.state.value.enabled && networkAllowed()) uploader.run()
        }
    }

    /** Deletes this device's data on the server ([Uploader.deleteServerData]); the schedule follows the switch. */
    suspend fun deleteServerData(): Uploader.DeleteOutcome = uploader.deleteServerData().also { applySchedule() }

    /** A point reached the measurement started at [measurementStartMs]: walk its rows again. */
    fun pointAttached(measurementStartMs: Long) {
        scope.launch {
            uploader.pointAttached(measurementStartMs)
            uploadSoon(5)
        }
    }

    /**
     * Drives the live cadence while a measurement with a shared point runs, and walks all rows
     * again after a recalibration.
     */
    fun start(scope: CoroutineScope, live: StateFlow<LiveState>, recalibrator: Recalibrator) {
        this.live = live
        scope.launch {
            live.map { if (it.running && it.sharedPoint != null) it.measurementStartMs else null }
                .distinctUntilChanged()
                .collectLatest { if (it != null) liveLoop(live) }
        }
        scope.launch {
            recalibrator.state.filterIsInstance<Recalibrator.State.Done>().collect {
                uploader.rewindAfterReevaluation()
                uploadSoon(5)
            }
        }
        applySchedule()
    }

    private suspend fun liveLoop(live: StateFlow<LiveState>) {
        val plan = LiveUploadPlan(System.currentTimeMillis())
        var seen = live.value.lastEvent
        while (true) {
            val event = live.value.lastEvent
            if (event != seen) {
                seen = event
                if (LiveUploadPlan.triggers(event)) plan.onEvent(event!!.endEpochMs)
            }
            val run = plan.next()
            val now = System.currentTimeMillis()
            if (now < run.atMs) {
                delay(minOf(run.atMs - now, POLL_MS))
                continue
            }
            val result = if (!store.state.value.enabled) LiveUploadPlan.Result.OK else
                when (val outcome = uploader.run(withMinutes = run.kind == LiveUploadPlan.Kind.FULL)) {
                    is Uploader.Outcome.Done, Uploader.Outcome.Disabled -> LiveUploadPlan.Result.OK
                    is Uploader.Outcome.Retry ->
                        if (outcome.rateLimited) LiveUploadPlan.Result.RATE_LIMITED else LiveUploadPlan.Result.FAILED
                    else -> LiveUploadPlan.Result.FAILED
                }
            plan.done(run, result, System.currentTimeMillis())
        }
    }

    private fun networkAllowed(): Boolean {
        if (!store.state.value.wifiOnly) return true
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        return !cm.isActiveNetworkMetered
    }

    companion object {
        const val API_BASE_PROPERTY = "elmera.api.base"
        const val PERIOD_MS = 30 * 60_000L
        private const val POLL_MS = 1_000L
    }
}
