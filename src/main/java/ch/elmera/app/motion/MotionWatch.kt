/*
 * Watches the accelerometer on its own handler thread, feeds each sample to a MotionDetector, and
 * turns the detector's MOVING/STILL transitions into moving-span writes on the container's
 * measurements store. Sensor callbacks and a periodic tick both pass transitions through
 * applyTransitions. It converts elapsed-clock times to wall-clock times, asks the
 * UnterwegsCombiner whether a span opens or closes, and records diagnostics. Position-watch
 * transitions go through the same combiner, and the volatile `current` function exposes that
 * watch's extra hold to other threads. The returned Handle must be stopped to unregister the
 * sensor, close an open span and quit the thread.
 */
package ch.elmera.app.motion

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import ch.elmera.app.AppContainer
import ch.elmera.app.edition.EditionDiagnostics
import ch.elmera.app.position.PositionWatch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import java.util.concurrent.atomic.AtomicReference

object MotionWatch {
    private const val TAG = "MotionWatch"

    /** Extra hold the running position watch adds at [nowMs]; 0 when none runs. */
    fun extraHoldMs(nowMs: Long): Long = current(nowMs)

    /**
     * Volatile so that a function published on one thread is seen by extraHoldMs callers on other
     * threads.
     */
    @Volatile
    private var current: (Long) -> Long = { 0L }

    const val AVAILABLE: Boolean = true

    /** Accelerometer sampling period in microseconds (20 Hz). */
    const val SAMPLING_PERIOD_US: Int = 50_000

    /** Up to 5 s of sample batching. */
    const val MAX_REPORT_LATENCY_US: Int = 5_000_000

    /** Cadence of the detector advance tick. */
    private const val TICK_MS = 30_000L

    /**
     * Starts accelerometer motion detection on its own handler thread; each
     * MOVING⇄STILL transition writes the moving span. Null when the
     * accelerometer is missing or cannot be registered.
     */
    fun start(context: Context, container: AppContainer, position: Boolean = false): Handle? {
        // The listener and thread outlive this call, so they capture the application context
        // rather than the caller's context.
        val ctx = context.applicationContext
        val sensorManager = ctx.getSystemService(SensorManager::class.java) ?: return null
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return null
        // Sensor callbacks, the tick and stop's cleanup all run on this looper, so they never
        // overlap one another.
        val thread = HandlerThread("elmera-motion").apply { start() }
        val handler = Handler(thread.looper)
        val combiner = UnterwegsCombiner()
        val diagnostics = MinuteSummary()
        val positionRef = AtomicReference<PositionWatch.Handle?>()
        val lastMajorMs = AtomicReference<Long?>()
        val engine = MotionDetector(MotionDetector.Thresholds.ONLINE, null)
        val logMinutes = false

        val listener = object : SensorEventListener {
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
            override fun onSensorChanged(event: SensorEvent) {
                val nowElapsed = SystemClock.elapsedRealtimeNanos()
                // MotionClock.sampleMs pairs the event's nanosecond timestamp with the current
                // elapsed nanos to give the millisecond time the detector works in.
                val atMs = MotionClock.sampleMs(event.timestamp, nowElapsed)
                // onSample can return zero or more transitions. An empty list leaves the combiner
                // and the store untouched.
                applyTransitions(combiner, ctx, container, engine.onSample(
                    atMs, event.values[0], event.values[1], event.values[2]))
            }
        }
        val tick = object : Runnable {
            override fun run() {
                // The detector advances time even when no samples arrive. Keeping it 10 s behind
                // now keeps that time older than batched samples, which can still arrive up to 5 s
                // late.
                applyTransitions(combiner, ctx, container,
                    engine.advanceTo(SystemClock.elapsedRealtime() - 10_000))
                // The tick reposts itself, and stop removes it.
                handler.postDelayed(this, TICK_MS)
            }
        }

        // If registration fails, whether by a false return or by an exception, the thread is quit
        // and null is returned, so no thread is left running.
        val registered = runCatching {
            sensorManager.registerListener(
                listener, sensor, SAMPLING_PERIOD_US, MAX_REPORT_LATENCY_US, handler)
        }.getOrDefault(false)
        if (!registered) {
            thread.quitSafely()
            return null
        }
        handler.postDelayed(tick, TICK_MS)

        return object : Handle {
            override fun stop() {
                // The sensor is unregistered and the tick removed first, so no new transitions
                // queue up. The rest is posted, so it runs after callbacks that are already
                // queued.
                runCatching { sensorManager.unregisterListener(listener) }
                handler.removeCallbacks(tick)
                handler.post {
                    val now = System.currentTimeMillis()
                    // Stop the position watch and hand its returned span start to the combiner.
                    val spanStartMs = positionRef.get()?.stop()
                    // After this, extraHoldMs returns 0 for any time.
                    current = { 0L }
                    // Example: the watch returns 1_000 while the combiner is still and the stop
                    // time is 5_000. If onPosition yields Begin(1_000), a span is opened,
                    // combiner.moving becomes true, and the block below closes the span at 5_000.
                    if (spanStartMs != null && !combiner.moving) {
                        writeSpan(container, combiner, combiner.onPosition(
                            true, now, spanStartMs))
                    }
                    if (logMinutes) {
                        logMinute(ctx, positionRef, combiner, diagnostics.flush())
                    }
                    // Ends every open span at now. A failure is swallowed, and the STOP diagnostic
                    // is recorded either way.
                    if (combiner.moving) {
                        runCatching {
                            runBlocking { container.measurements.endMovingSpans(now) }
                        }
                        EditionDiagnostics.motionTransition(ctx, now, "STOP", now, emptyMap())
                    }
                    // Next start begins STILL.
                    container.live.update { it.copy(moving = false) }
                    // Because the quit runs inside the posted block, this block is the last work
                    // the thread does for this handle.
                    thread.quitSafely()
                }
            }
        }
    }

    fun positionForegroundType(context: Context): Int? = null

    interface Handle { fun stop() }

    private fun applyTransitions(
        combiner: UnterwegsCombiner,
        context: Context,
        container: AppContainer,
        transitions: List<MotionDetector.Transition>,
    ) {
        for (transition in transitions) {
            val nowElapsed = SystemClock.elapsedRealtime()
            val nowMs = System.currentTimeMillis()
            // Both times are converted with the same pair of clock readings, so atMs and spanStart
            // shift by the same offset.
            val atMs = MotionClock.wallMs(transition.atMs, nowElapsed, nowMs)
            val spanStart = MotionClock.wallMs(transition.spanStartMs, nowElapsed, nowMs)
            writeSpan(container, combiner, combiner.onMotion(
                transition.to == MotionDetector.State.MOVING, atMs, spanStart))
            EditionDiagnostics.motionTransition(
                context, atMs, transition.to.name, spanStart, transition.features())
        }
    }

    /** Opens or closes the moving span; failures are logged and swallowed. */
    private fun writeSpan(
        container: AppContainer,
        combiner: UnterwegsCombiner,
        change: UnterwegsCombiner.Change?,
    ) {
        if (change == null) return
        // While a recording runs outside the unterwegs profile, live moving mirrors the combiner.
        container.live.update { s ->
            if (s.running && !s.unterwegs) s.copy(moving = combiner.moving) else s
        }
        runCatching {
            // runBlocking holds the handler thread until the suspend write finishes, so spans are
            // written in transition order.
            runBlocking {
                when (change) {
                    is UnterwegsCombiner.Change.Begin -> container.measurements.beginMovingSpan(change.startMs)
                    is UnterwegsCombiner.Change.End -> container.measurements.endMovingSpans(change.atMs)
                }
            }
        }.onFailure { Log.w(TAG, "span write failed: ${it.javaClass.simpleName}") }
    }

    private fun onMotionSample(
        combiner: UnterwegsCombiner,
        enterStdMs2: Double,
        lastMajorMs: AtomicReference<Long?>,
        logMinutes: Boolean,
        diagnostics: MinuteSummary,
        context: Context,
        positionRef: AtomicReference<PositionWatch.Handle?>,
        sampleElapsedMs: Long,
        stdMs2: Double,
    ) {
        val sampleMs = MotionClock.wallMs(
            sampleElapsedMs, SystemClock.elapsedRealtime(), System.currentTimeMillis())
        if (combiner.motion || (!stdMs2.isNaN() && stdMs2 >= enterStdMs2)) {
            lastMajorMs.set(sampleMs)
        }
        if (logMinutes) logMinute(context, positionRef, combiner,
            diagnostics.add(sampleMs, stdMs2))
    }

    private fun startPositionWatch(
        positionRef: AtomicReference<PositionWatch.Handle?>,
        ctx: Context,
        handler: Handler,
        lastMajorMs: AtomicReference<Long?>,
        combiner: UnterwegsCombiner,
        container: AppContainer,
    ) {
        // PositionWatch runs on the same handler, reads the last major-motion time through the
        // supplier, and reports its transitions through onPositionTransition.
        val watch = PositionWatch.start(ctx, handler,
            { lastMajorMs.get() }) { t -> onPositionTransition(combiner, ctx, container, t) }
        positionRef.set(watch)
        // The hold is published only when a watch started. On null, `current` keeps its previous
        // function.
        watch?.let { h -> current = { h.holdMs(it) } }
    }

    private fun onPositionTransition(
        combiner: UnterwegsCombiner,
        context: Context,
        container: AppContainer,
        t: PositionWatch.Transition,
    ) {
        writeSpan(container, combiner, combiner.onPosition(t.moving, t.atMs, t.spanStartMs))
        EditionDiagnostics.motionTransition(
            context, t.atMs, if (t.moving) "MOVING" else "STILL", t.spanStartMs,
            linkedMapOf("position" to 1.0,
                "distanceM" to (Distance.rounded(t.distanceM) ?: 0).toDouble(),
                "thresholdM" to t.thresholdM))
    }

    /** Logs one minute summary with the position watch distance and the combiner state. */
    private fun logMinute(
        context: Context,
        positionRef: AtomicReference<PositionWatch.Handle?>,
        combiner: UnterwegsCombiner,
        row: MinuteSummary.Minute?,
    ) {
        // A null row means there is no finished minute to log.
        if (row == null) return
        EditionDiagnostics.motionMinute(
            context, row.startMs, row.medianMs2, row.maxMs2, row.seconds,
            Distance.rounded(positionRef.get()?.distanceM),
            if (combiner.moving) "MOVING" else "STILL",
            combiner.motion, combiner.position)
    }
}
