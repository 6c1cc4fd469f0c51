/*
 * Runs a foreground microphone measurement: a start intent opens a MicCapture whose blocks feed a
 * MeasurementEngine, whose ticks update the shared live state, a running energy average and the
 * ongoing notification. Minutes and events from the engine are persisted in coroutines that are
 * kept in a pending list. A generation counter ties each capture's callbacks to the open they came
 * from, so that only the current capture can end or reopen the measurement. Stopping runs once,
 * guarded by a flag. It closes capture and flushes the engine, waits for the pending writes,
 * finishes the measurement row and resets the live state. All notification posting shares the
 * cadence lock, so a loud alert and level updates never interleave.
 */
package ch.elmera.app.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import ch.elmera.app.R
import ch.elmera.app.alert.LoudAlertRule
import ch.elmera.app.audio.AudioSourceSelector
import ch.elmera.app.audio.AudioTap
import ch.elmera.app.audio.MicCapture
import ch.elmera.app.audio.MicChoice
import ch.elmera.app.audio.NoAudioTap
import ch.elmera.app.container
import ch.elmera.app.edition.AudioTapProvider
import ch.elmera.app.edition.EditionEventHead
import ch.elmera.app.edition.EditionUi
import ch.elmera.app.motion.MotionWatch
import ch.elmera.app.ui.MainActivity
import ch.elmera.dsp.EngineConfig
import ch.elmera.dsp.LafTick
import ch.elmera.dsp.MeasurementEngine
import ch.elmera.dsp.MinuteRecord
import ch.elmera.dsp.NoiseEvent
import ch.elmera.dsp.classify.SignalSoundClassifier
import ch.elmera.dsp.dbToPower
import java.time.ZoneId
import kotlin.math.log10
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The measuring foreground service (type microphone): captures 48 kHz mono float audio, runs it
 * through the [MeasurementEngine], stores minutes and events, keeps [container]'s live state and
 * the ongoing notification current, and posts the loud alert it is handed.
 */
class MeasurementService : Service() {
    /**
     * The resolution last opened; reopenAfterMisroute reopens this same microphone.
     */
    internal var mic: MicChoice.Resolution? = null

    /** Guarded by `synchronized(this)`: a stop is under way. */
    internal var stopping = false
    /**
     * Serves as the lock for every notify on NOTIFICATION_ID, and decides when level updates and
     * the report icon apply.
     */
    internal val cadence = NotificationCadence()

    @Volatile
    internal var currentTap: NotificationTap? = null
    /**
     * Stays NoAudioTap until startMeasurement creates one; stored events and the notification note
     * read it.
     */
    internal var tap: AudioTap = NoAudioTap

    /**
     * SupervisorJob keeps one failed persist job from cancelling its siblings or the stop job.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Persist jobs that are still running; stopMeasurement joins them before it finishes the row.
     */
    private val pending = mutableListOf<Job>()
    /**
     * Row id from startMeasurementRow, started concurrently with capture and handed to
     * finishMeasurement at stop.
     */
    private var row: Deferred<Long?>? = null
    private var engine: MeasurementEngine? = null
    private var capture: MicCapture? = null
    /**
     * Incremented by every open and every closeCapture; callbacks compare their captured value
     * with it to detect that they are stale.
     */
    private var generation = 0
    private var motion: MotionWatch.Handle? = null
    private var watchers: Job? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Energy values of the last valid ticks; at the 8 ticks per second that the calibration screen
     * also counts, 480 ticks span the 60 s of laeq60sDb.
     */
    private val window = ArrayDeque<Double>()

    /** Stores the engine's minutes and events under the microphone [micKey]. */
    inner class EngineListener(val micKey: String) : MeasurementEngine.Listener {
        override fun onTick(tick: LafTick) = onLevel(tick)

        override fun onMinute(record: MinuteRecord) {
            // keep registers the job so that a stop waits for this minute to be stored.
            keep(scope.launch { persistJob("minute") { storeMinute(record, this@EngineListener) } })
        }

        override fun onEvent(event: NoiseEvent, startSample: Long, endSample: Long) {
            // The end time is start plus the duration in ms, e.g. 2.5 s gives startEpochMs + 2500.
            container.live.update {
                it.copy(
                    lastEvent = LiveEvent(
                        event.startEpochMs, event.startEpochMs + (event.durationSeconds * 1000).toLong(),
                        event.dominantCategory, event.wind, event.lafMaxDb,
                    ),
                )
            }
            keep(scope.launch {
                persistJob("event") { storeEmittedEvent(event, this@EngineListener, tap, startSample, endSample) }
            })
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * No action means a start. START_NOT_STICKY means the system does not recreate the service
     * after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> stopMeasurement()
            ACTION_LOUD_ALERT -> showLoudAlert(intent)
            else -> startMeasurement(intent?.getBooleanExtra(EXTRA_UNTERWEGS, false) ?: false)
        }
        return START_NOT_STICKY
    }

    private fun startMeasurement(unterwegs: Boolean) {
        val live = container.live
        synchronized(this) {
            // While a measurement runs, a second start only ORs in unterwegs, so once it is true
            // it stays true until stop.
            if (engine != null && !stopping) {
                // Already measuring: only the unterwegs profile can change.
                live.update { it.copy(unterwegs = it.unterwegs || unterwegs) }
                return
            }
            stopping = false
        }
        // A refusal ends the service before it ever enters the foreground.
        EditionUi.startRefusal(this)?.let { refusal ->
            live.update { it.copy(error = refusal) }
            stopSelf()
            return
        }
        MeasurementNotification.ensureChannel(this)
        // The whole state is replaced, not copied, so an error or event from the previous run is
        // dropped.
        live.update { LiveState(starting = true, unterwegs = unterwegs) }
        // A service started with startForegroundService must call startForeground promptly, so it
        // happens before the slower row and capture setup.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notification("Messung startet …", null),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
        )
        val settings = container.settings.state.value
        if (settings.wakeLock) {
            // A partial wake lock keeps the CPU running with the screen off; it is released in
            // stopMeasurement.
            wakeLock = getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "elmera:measure").apply { acquire() }
        }
        tap = AudioTapProvider.create(this)
        val resolution = container.microphones.resolveNow()
        val startedAt = System.currentTimeMillis()
        // startedAt is shared by the row and by measurementStartMs, so both report the same start.
        row = scope.async { startMeasurementRow(startedAt, null, unterwegs) }
        try {
            open(resolution)
        } catch (e: Exception) {
            Log.w(TAG, "capture failed: ${e.javaClass.simpleName}")
            live.update { it.copy(starting = false, error = MicChoice.errorText("Mikrofon nicht verfügbar: ", e.message)) }
            // The row has already been started, so the normal stop path is used to finish it.
            stopMeasurement()
            return
        }
        live.update {
            it.copy(starting = false, running = true, measurementStartMs = startedAt, micStatus = resolution.status)
        }
        motion = MotionWatch.start(this, container)
        // One parent job, so stopMeasurement cancels both collectors with a single cancel.
        watchers = scope.launch {
            launch { container.microphones.resolution.collect(MicChoiceCollector(this@MeasurementService)) }
            launch { ActiveStateFlow(live).distinctUntilChanged().collect(NotificationTapCollector(this@MeasurementService)) }
        }
    }

    /** Opens capture on [r]'s microphone with an engine on its calibration. */
    private fun open(r: MicChoice.Resolution) {
        mic = r
        val source = AudioSourceSelector.select(this)
        // Blocks the calling thread until the active calibration for this source and microphone
        // has been read.
        val active = runBlocking { container.calibrations.active(source, r.key) }
        val settings = container.settings.state.value
        val config = EngineConfig(
            offsetDb = active.offsetDb, calibrated = active.calibrated, calibrationId = active.id,
            source = MicChoice.wireAudioSource(source, r.key), eventsEnabled = true, zone = ZoneId.systemDefault(),
            eventExcessDb = settings.eventExcessDb, eventMinLevelDb = settings.eventMinLevelDb,
            localFloorWindowSeconds = settings.localFloorWindowSeconds.toDouble(),
            windLfShareMin = settings.windLfShareMin, windFlutterMinDb = settings.windFlutterMinDb,
            classifierEnabled = settings.classifierEnabled, classifierNormalize = settings.classifierNormalize,
            classifierIntervalSeconds = settings.classifierIntervalSeconds.toDouble(),
        )
        val classifier = if (settings.classifierEnabled) SignalSoundClassifier() else null
        engine = MeasurementEngine(config, EditionEventHead.create(), EngineListener(r.key), classifier)
        container.live.update { it.copy(calibrated = active.calibrated) }
        // Captured for this capture's callbacks; a later open or close makes it stale.
        val gen = ++generation
        var routeChecked = false
        val onBlock = blockCallback()
        lateinit var c: MicCapture
        // lateinit lets the block callback read c.routed of the capture it belongs to.
        c = MicCapture(this, source, r.device?.id, { block, n ->
            onBlock(block, n)
            // Checked until the route is known: null means not known yet, so the next block asks
            // again. false starts a reopen for this generation, and true ends checking.
            if (!routeChecked) when (MicChoice.routeMatches(r, c.routed)) {
                false -> { routeChecked = true; scope.launch { reopenPipeline(gen) } }
                true -> routeChecked = true
                null -> Unit
            }
        }, onEnd = { if (gen == generation) stopAfterCap() })
        capture = c
        c.start()
    }

    /** A capture block: into the engine, and the silenced flag when it is all zeros. */
    internal fun onBlock(block: FloatArray, frames: Int) {
        // engine is null between closeCapture and the next open, and blocks arriving then are not
        // measured.
        engine?.process(block, frames)
        var silent = true
        // A single nonzero sample among the frames makes the block not silent.
        for (i in 0 until frames) if (block[i] != 0f) { silent = false; break }
        // Writes the state only when the flag flips, not once per block.
        if (silent != container.live.value.micSilenced) container.live.update { it.copy(micSilenced = silent) }
    }

    private fun onLevel(t: LafTick) {
        // Invalid ticks stay out of the average but still update the live levels.
        if (t.valid) {
            window.addLast(t.leqDb.dbToPower())
            if (window.size > WINDOW_TICKS) window.removeFirst()
        }
        // The mean is taken on power: ticks of 60 and 70 dB give (1e6 + 1e7) / 2 = 5.5e6, so the
        // result is 67.4 dB, not 65.
        val laeq = if (window.isEmpty()) null else 10 * log10(window.sum() / window.size)
        val s = container.live.updateAndGet {
            it.copy(lafDb = t.lafDb, lafMaxTickDb = t.lafMaxDb, leqTickDb = t.leqDb, tickEpochMs = t.epochMs, laeq60sDb = laeq)
        }
        // Nothing is posted until at least one valid tick exists.
        if (laeq == null) return
        synchronized(cadence) {
            // levelDue gates the rate and the alert window that showLoudAlert sets under the same
            // lock.
            if (!cadence.levelDue(System.currentTimeMillis())) return
            val tap = currentTap
            // Text from an active tap replaces the level text.
            val text = tap?.text ?: MeasurementNotification.text(laeq, s.calibrated, s.micSilenced, this.tap.notificationNote)
            getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification(text, tap))
        }
    }

    /** The ongoing notification with [text]; [tap] adds the report tap and the "Melden" button. */
    internal fun notification(text: String, tap: NotificationTap?): Notification {
        val show = Intent(this, MainActivity::class.java).setAction(MeasurementNotification.ACTION_SHOW_MEASURE)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        // Without a tap, tapping the notification opens MainActivity on the measure view;
        // FLAG_IMMUTABLE is needed for this PendingIntent.
        val content = tap?.intent ?: PendingIntent.getActivity(
            this, 1, show, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, MeasurementNotification.CHANNEL)
            .setSmallIcon(if (cadence.inReportMode) R.drawable.ic_report_megaphone else R.drawable.ic_stat_level)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(content)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .apply { tap?.button?.let { addAction(0, tap.buttonLabel, it) } }
            .build()
    }

    /** The loud alert takes the notification's place for a while; level updates wait. */
    private fun showLoudAlert(intent: Intent) {
        // Without a channel extra, no alert is posted.
        val channel = intent.getStringExtra("alert_channel") ?: return
        val tapIntent: PendingIntent? = intent.getParcelableExtra("alert_tap")
        val n = NotificationCompat.Builder(this, channel)
            .setSmallIcon(R.drawable.ic_report_megaphone)
            .setContentTitle(intent.getStringExtra("alert_title"))
            .setContentText(LoudAlertRule.TEXT)
            .setContentIntent(tapIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        synchronized(cadence) {
            val now = System.currentTimeMillis()
            // Level updates are held back for ALERT_MS (10 s) from now.
            cadence.alertUntil(now, now + ALERT_MS)
            // Posting on NOTIFICATION_ID replaces the ongoing notification instead of adding a
            // second one.
            getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, n)
        }
    }

    /** Microphone change while measuring: the running minute and event end, capture reopens. */
    internal fun switchMicrophone(r: MicChoice.Resolution, reason: String?) {
        // Closing the capture flushes the engine, so the running minute and event are stored under
        // the old microphone key.
        closeCapture()
        try {
            open(r)
            container.live.update { it.copy(micStatus = r.status, error = reason) }
        } catch (e: Exception) {
            container.live.update { it.copy(error = MicChoice.errorText("Mikrofon nicht verfügbar: ", e.message)) }
            stopMeasurement()
        }
    }

    /** The input was routed to another microphone than chosen: one more try, else stop. */
    internal suspend fun reopenAfterMisroute(gen: Int) {
        if (gen != generation) return
        val r = mic ?: return
        // gen is the generation of the misrouted open. The first open is 1, and a reopen closes
        // (2) and opens at 3, so a second misroute finds 3 > 2 and stops.
        if (gen > MAX_REOPEN) {
            container.live.update { it.copy(error = MicChoice.ROUTE_MESSAGE) }
            stopMeasurement()
            return
        }
        switchMicrophone(r, null)
    }

    /** Ends capture and hands the engine's last minute and event on. */
    private fun closeCapture() {
        // Incremented first, so the stopped capture's onEnd and route check are already stale.
        generation++
        capture?.stop()
        capture = null
        // flush delivers the last minute and event through the listener, which adds their persist
        // jobs to pending.
        engine?.flush()
        engine = null
    }

    /** Stops the measurement: stores what is left, closes the row, leaves the foreground. */
    internal fun stopMeasurement() {
        // Only the first of several stop requests proceeds.
        synchronized(this) {
            if (stopping) return
            stopping = true
        }
        val stopJob = scope.launch {
            // Capture closes first so the flush's jobs exist before pending is snapshotted and
            // joined, and only then is the row finished.
            closeCapture()
            watchers?.cancel()
            joinPending(synchronized(pending) { pending.toList() })
            row?.let { finishMeasurement(it, System.currentTimeMillis()) }
            row = null
            motion?.stop()
            motion = null
            window.clear()
            wakeLock?.let { if (it.isHeld) it.release() }
            wakeLock = null
            // Set directly rather than through update, leaving a fresh idle state.
            container.live.value = LiveState()
            stopServiceIfIdle()
        }
        stopJob.invokeOnCompletion { e -> if (e != null) Log.w(TAG, "stop failed: ${e.javaClass.simpleName}") }
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        val s = container.live.value
        if (TaskRemovedPolicy.onTaskRemoved(container.settings.state.value.stopOnTaskRemoved, s.running, s.starting) ==
            TaskRemovedPolicy.Action.STOP
        ) stopMeasurement()
    }

    override fun onDestroy() {
        // Cancelling the scope also cancels any persist or stop job still running.
        scope.cancel()
        super.onDestroy()
    }

    private fun keep(job: Job) {
        synchronized(pending) {
            // Completed jobs are pruned on each add, so the list holds only unfinished work.
            pending.removeAll { it.isCompleted }
            pending += job
        }
    }

    companion object {
        private const val TAG = "MeasurementService"
        const val NOTIFICATION_ID = 1
        private const val WINDOW_TICKS = 480
        private const val ALERT_MS = 10_000L
        private const val MAX_REOPEN = 2
        const val EXTRA_UNTERWEGS = "unterwegs"
        const val ACTION_STOP = "ch.elmera.app.action.STOP_MEASUREMENT"
        const val ACTION_LOUD_ALERT = "ch.elmera.app.LOUD_ALERT"

        /** Starts a measurement in the foreground ([unterwegs]: measuring on the move). */
        fun start(context: Context, unterwegs: Boolean = false) {
            ContextCompat.startForegroundService(
                context, Intent(context, MeasurementService::class.java).putExtra(EXTRA_UNTERWEGS, unterwegs),
            )
        }

        /** Stops the running measurement. */
        fun stop(context: Context) {
            context.startService(Intent(context, MeasurementService::class.java).setAction(ACTION_STOP))
        }
    }
}
