/*
 * Turns raw audio samples into sound levels, noise events, per-minute summaries and sound-type
 * guesses, all reported to a listener. process checks the wall clock, then passes each sample
 * through step, which feeds the A-weighting, the Fast power average, the per-tick sums, the
 * feature tracker, the 16 kHz ring buffer and the head sub-slots. Every tickSamples samples,
 * endTick builds a LafTick and then, in a fixed order, updates the tracker, head store, listener,
 * event detection, background floor, classifier and minute sums, and releases pending events. An
 * event opens when a tick rises at least eventExcessDb above the background and closes after
 * END_HOLD_TICKS ticks that do not. Closed events wait in pending until the head has its ticks,
 * and flush ends the measurement.
 */
package ch.elmera.dsp

import ch.elmera.dsp.classify.CategoryDecision
import ch.elmera.dsp.classify.ClassifierPreprocessor
import ch.elmera.dsp.classify.ClassifierResult
import ch.elmera.dsp.classify.EventHeadClassifier
import ch.elmera.dsp.classify.LabelScore
import ch.elmera.dsp.classify.SoundClassifier
import ch.elmera.dsp.head.HeadFeatureExtractor
import ch.elmera.dsp.head.HeadInputs
import ch.elmera.dsp.head.HeadTickStore
import ch.elmera.dsp.head.TickSpectrum
import ch.elmera.dsp.head.TonalAccumulator
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min

/**
 * Messengine: nimmt Mono-Float-Blöcke (Standard 48 kHz, Vollaussteuerung ±1), bildet alle
 * 0,125 s einen [LafTick] (A-bewertet, Zeitbewertung Fast, plus Kalibrier-Offset), fasst je
 * 480 Takte eine [MinuteRecord] zusammen und meldet [NoiseEvent]s, die mindestens
 * [EngineConfig.eventExcessDb] über den lokalen Hintergrund steigen. Mit [classifier] werden
 * Fenster von 0,975 s bei 16 kHz klassifiert, mit [head] bekommen Ereignisse Kopf-Merkmale.
 *
 * Nicht threadsicher: [process] und [flush] aus demselben Thread aufrufen.
 */
class MeasurementEngine(
    private val config: EngineConfig,
    private val head: EventHeadClassifier?,
    private val listener: Listener,
    private val classifier: SoundClassifier? = null,
) {
    /**
     * Every callback runs synchronously inside process or flush; only onTick has no default body.
     */
    interface Listener {
        fun onTick(tick: LafTick)

        fun onMinute(record: MinuteRecord) {}

        /** [startSample] und [endSample]: absolute Sample-Indizes des Ereignisses. */
        fun onEvent(event: NoiseEvent, startSample: Long, endSample: Long) {}

        fun onClassifier(result: ClassifierResult) {}
    }

    private val fs = config.sampleRate
    /**
     * Samples per tick; at 48 kHz this is 6000.
     */
    private val tickSamples = (fs * TICK_S).toInt()
    private val weighting: FrequencyWeighting = AWeighting(fs)
    /**
     * One-pole smoothing factor for a 0.125 s time constant; at 48 kHz, 1 − exp(−1/6000) ≈
     * 1.667e-4.
     */
    private val fastCoeff = 1 - exp(-1.0 / (fs * TAU_FAST_S))

    /**
     * Running Fast mean-square power, kept linear; it becomes dB only in db().
     */
    private var fast = 0.0
    private var tickMaxFast = 0.0
    private var tickSum = 0.0
    private var tickN = 0
    /**
     * Stays true while every raw sample of the tick is exactly 0.0; such a tick is marked invalid.
     */
    private var tickSilent = true
    private var sample = 0L
    private var tick = 0L
    /**
     * Long.MIN_VALUE marks that no block has arrived yet.
     */
    private var streamStartMs = Long.MIN_VALUE

    private val floor = LocalFloorEstimator(config.localFloorWindowSeconds)
    private val tracker = EventFeatureTracker(fs)

    // 16 kHz stream (the 8 kHz lowpass output, every third sample) for classifier and head.
    private val classify = classifier != null && config.classifierEnabled
    /**
     * Integer ratio of the input rate to the classifier rate; at 48 kHz with a 16 kHz classifier
     * it is 3.
     */
    private val decimation = fs / ClassifierPreprocessor.YAMNET_SAMPLE_RATE
    private val stream16 =
        if (classify || head != null) FloatRingBuffer(max(classifier?.inputLength ?: 0, TickSpectrum.NFFT)) else null
    private var decimPhase = 0
    /**
     * Classifier interval in input samples, at least 1; 1.0 s at 48 kHz gives 48 000.
     */
    private val classifyEvery = (config.classifierIntervalSeconds * fs).toLong().coerceAtLeast(1)
    private var nextClassifyAt = 0L
    private val results = ArrayDeque<ClassifierResult>()

    // Head spectra: 25 ms power slots per tick, one spectrum per tick.
    private val store = head?.let { HeadTickStore(tracker.capacityTicks) }
    private val spectrum = head?.let { TickSpectrum() }
    private val slotSamples = tickSamples / HeadTickStore.SUB
    private val slots = DoubleArray(HeadTickStore.SUB)
    private var slotSum = 0.0

    // Minute accumulation.
    private val minuteLaf = DoubleArray(MINUTE_TICKS)
    /**
     * minuteLaf holds only the LAF values of valid ticks, packed into its first minuteValid slots;
     * minuteTicks counts every tick.
     */
    private var minuteTicks = 0
    private var minuteValid = 0
    private var minuteStartMs = 0L
    private var minuteEnergy = 0.0
    private var minuteMax = Double.NEGATIVE_INFINITY
    private var minuteMin = Double.POSITIVE_INFINITY
    private var clockCorrections = 0
    private var eventCount = 0
    private var windEventCount = 0
    private val categoryFrames = HashMap<String, Int>()
    private var classifierFrames = 0

    /**
     * background is frozen when the event opens. energies holds one linear power per tick from the
     * opening on, trailing quiet ticks included. below counts consecutive ticks that do not
     * qualify.
     */
    private class Open(val startTick: Long, val startSample: Long, val startMs: Long, val background: Double) {
        val energies = ArrayList<Double>()
        var lastAbove = startTick
        var below = 0
        var tonal: TonalAccumulator? = null
    }

    private var open: Open? = null
    /**
     * Closed events in closing order, each with its exclusive end tick.
     */
    private val pending = ArrayDeque<Pair<Open, Long>>()

    /** Ein Block von [frames] Samples. */
    fun process(block: FloatArray, frames: Int) {
        // Example: start anchored at S, sample = 480 000 (10 s), frames = 4800 (0.1 s), now = S +
        // 13 100 ms: drift = 3000 ms > 2000, so the start moves forward 3000 ms. A wall clock that
        // runs behind is never corrected.
        val now = System.currentTimeMillis()
        if (streamStartMs == Long.MIN_VALUE) {
            streamStartMs = now - frames * 1000L / fs
        } else {
            // Audio lost in a capture gap: the wall clock runs ahead of the samples.
            val drift = now - (streamStartMs + (sample + frames) * 1000L / fs)
            if (drift > RESYNC_MS) {
                streamStartMs += drift
                clockCorrections++
            }
        }
        for (i in 0 until frames) step(block[i].toDouble())
    }

    private fun step(x: Double) {
        val a = weighting.process(x)
        val a2 = a * a
        // Exponential average of the squared A-weighted signal; its value at the end of a tick
        // gives lafDb.
        fast += (a2 - fast) * fastCoeff
        if (fast > tickMaxFast) tickMaxFast = fast
        tickSum += a2
        if (x != 0.0) tickSilent = false
        tracker.sample(x, a)
        // Every decimation-th sample writes the tracker's broadband filter output to the 16 kHz
        // stream.
        if (stream16 != null && ++decimPhase == decimation) {
            decimPhase = 0
            stream16.write(tracker.filters.total.toFloat())
        }
        sample++
        tickN++
        if (store != null) {
            slotSum += a2
            // After each full slot, its mean power goes into the slot with index tickN /
            // slotSamples − 1; the bound stops writes beyond the last slot.
            if (tickN % slotSamples == 0 && tickN / slotSamples <= slots.size) {
                slots[tickN / slotSamples - 1] = slotSum / slotSamples
                slotSum = 0.0
            }
        }
        if (tickN == tickSamples) endTick()
    }

    /**
     * A power of 0 gives −Infinity dB.
     */
    private fun db(power: Double) = 10 * log10(power) + config.offsetDb

    /**
     * tracker.endTick comes first because emitPending compares tracker.count with tick indices.
     * detect runs before floor.add, so a tick is judged against a background that does not yet
     * contain it. tick is raised last, so all steps use the same index; after tracker.endTick,
     * tracker.count equals tick + 1.
     */
    private fun endTick() {
        val valid = !tickSilent
        val t = LafTick(
            endSample = sample,
            epochMs = streamStartMs + sample * 1000L / fs,
            lafDb = db(fast),
            lafMaxDb = db(tickMaxFast),
            leqDb = db(tickSum / tickN),
            valid = valid,
        )
        tracker.endTick(t.lafDb, valid)
        if (store != null) headTick(valid)
        listener.onTick(t)
        if (config.eventsEnabled) detect(t)
        if (valid) floor.add(t.lafDb)
        // nextClassifyAt starts at 0, so classification is attempted from the first tick on.
        if (classify && sample >= nextClassifyAt) classifyWindow(t)
        addToMinute(t)
        emitPending(force = false)
        tick++
        tickMaxFast = 0.0
        tickSum = 0.0
        tickN = 0
        tickSilent = true
    }

    /**
     * Stores the sub-slot powers, or an invalid mark, for this tick. Once the 16 kHz buffer holds
     * NFFT samples, it analyses the latest frame and adds that spectrum to the store and to the
     * tonal accumulator of the open event and of every pending one. Before that, the tick gets no
     * spectrum.
     */
    private fun headTick(valid: Boolean) {
        val s = store!!
        if (valid) s.putSub(tick, slots) else s.putSubInvalid(tick)
        val frame = DoubleArray(TickSpectrum.NFFT)
        val buffer = FloatArray(TickSpectrum.NFFT)
        if (stream16!!.copyLatest(buffer, buffer.size)) {
            for (i in buffer.indices) frame[i] = buffer[i].toDouble()
            spectrum!!.analyze(frame)
            s.putSpectrum(tick, spectrum)
            open?.tonal?.add(tick, valid, spectrum)
            for ((e, _) in pending) e.tonal?.add(tick, valid, spectrum)
        }
    }

    private fun addToMinute(t: LafTick) {
        // The minute starts one tick before the end time of its first tick.
        if (minuteTicks == 0) minuteStartMs = t.epochMs - (TICK_S * 1000).toLong()
        if (t.valid) {
            minuteLaf[minuteValid++] = t.lafDb
            minuteEnergy += t.leqDb.dbToPower()
            minuteMax = max(minuteMax, t.lafMaxDb)
            minuteMin = min(minuteMin, t.lafDb)
        }
        // A minute is always 480 ticks of samples, whether or not they are valid.
        if (++minuteTicks == MINUTE_TICKS) emitMinute()
    }

    /**
     * Percentiles cover only the n valid LAF values. L90 is the 10th percentile; with n = 480,
     * rank 0.1 · 479 = 47.9 interpolates between the 48th and 49th smallest values. Example: 240
     * valid ticks give validSeconds = 30 and coverage = 0.5. Shares divide by every valid
     * classifier frame, including frames without a decision, so they can sum to less than 1.
     */
    private fun emitMinute() {
        val n = minuteValid
        fun pct(p: Double) = QuickSelect.percentile(minuteLaf, n, p)
        val none = n == 0
        val validSeconds = n * TICK_S
        val shares = if (classifierFrames == 0) emptyMap() else
            categoryFrames.mapValues { it.value.toDouble() / classifierFrames }
        val record = MinuteRecord(
            startEpochMs = minuteStartMs,
            startIso = Iso.format(minuteStartMs, config.zone),
            durationSeconds = minuteTicks * TICK_S,
            laeqDb = if (none) Double.NaN else 10 * log10(minuteEnergy / n),
            lafMaxDb = if (none) Double.NaN else minuteMax,
            lafMinDb = if (none) Double.NaN else minuteMin,
            // L1 is the level exceeded 1 % of the time, the 99th percentile; and so on.
            l1Db = pct(99.0),
            l10Db = pct(90.0),
            l50Db = pct(50.0),
            l90Db = pct(10.0),
            eventCount = eventCount,
            dominantCategory = shares.maxByOrNull { it.value }?.key,
            categoryShares = shares,
            classifierFrames = classifierFrames,
            calibrationId = config.calibrationId,
            calibrationOffsetDb = config.offsetDb,
            audioSource = config.source,
            calibrated = config.calibrated,
            validSeconds = validSeconds,
            coverage = validSeconds / 60.0,
            clockCorrections = clockCorrections,
            localFloorDb = floor.value,
            windEventCount = windEventCount,
        )
        // State is reset before the listener call. Event counts reflect the events emitted during
        // this minute, which can trail their start because of pending.
        minuteTicks = 0; minuteValid = 0; minuteEnergy = 0.0
        minuteMax = Double.NEGATIVE_INFINITY; minuteMin = Double.POSITIVE_INFINITY
        clockCorrections = 0; eventCount = 0; windEventCount = 0
        categoryFrames.clear(); classifierFrames = 0
        listener.onMinute(record)
    }

    private fun detect(t: LafTick) {
        val background = floor.value
        var e = open
        if (e == null) {
            // An event opens only on a valid tick, with a known background, at or above background
            // + excess. It starts with the first sample and start time of that tick.
            if (!t.valid || background.isNaN() || t.lafDb < background + config.eventExcessDb) return
            e = Open(tick, t.endSample - tickSamples, t.epochMs - (TICK_S * 1000).toLong(), background)
            if (head != null) e.tonal = TonalAccumulator(tick)
            open = e
        }
        e.energies += t.leqDb.dbToPower()
        if (t.valid && t.lafDb >= e.background + config.eventExcessDb) {
            e.lastAbove = tick
            e.below = 0
        } else if (++e.below >= END_HOLD_TICKS) {
            close(e)
        }
    }

    private fun close(e: Open) {
        open = null
        val end = e.lastAbove + 1
        e.tonal?.endTick = end
        pending += e to end
    }

    /** Emits closed events; with a head only once its analysis ticks are in (or on [force]). */
    private fun emitPending(force: Boolean) {
        while (pending.isNotEmpty()) {
            val (e, end) = pending.first()
            if (head != null && !force &&
                tracker.count < HeadFeatureExtractor.ticksNeeded(e.startTick, end, tracker.oldest)
            ) return
            pending.removeFirst()
            emitEvent(e, end)
        }
    }

    private fun emitEvent(e: Open, end: Long) {
        val ticks = (e.startTick until end)
        // NaN ticks count as −∞, so the peak is the first tick with the highest valid LAF. If
        // every tick is NaN, lafMax is −∞ and the event is dropped uncounted below.
        val peak = ticks.maxByOrNull { tracker.lafAt(it).let { v -> if (v.isNaN()) Double.NEGATIVE_INFINITY else v } } ?: e.startTick
        val lafMax = ticks.maxOf { tracker.lafAt(it).let { v -> if (v.isNaN()) Double.NEGATIVE_INFINITY else v } }
        if (lafMax < config.eventMinLevelDb) return
        val duration = (end - e.startTick) * TICK_S
        // Drops the trailing energies past end. SEL = 10·log10(sum · 0.125): eight ticks of power
        // p give 10·log10(p), equal to the Leq of a 1 s event.
        val energy = e.energies.take((end - e.startTick).toInt()).sum()
        var features = tracker.features(
            e.startTick, end, peak, e.background, lafMax, config.windLfShareMin, config.windFlutterMinDb,
        )
        if (head != null) {
            // best is the start of the loudest window of up to 8 ticks by summed linear power; a
            // 20-tick event at tick 100 tries starts 100 to 112.
            val top = min(TOP_TICKS.toLong(), end - e.startTick).toInt()
            val best = (e.startTick..end - top).maxByOrNull { s ->
                (s until s + top).sumOf { tracker.lafAt(it).let { v -> if (v.isNaN()) 0.0 else v.dbToPower() } }
            } ?: e.startTick
            val raw = HeadFeatureExtractor.compute(tracker, store!!, e.tonal, e.startTick, end, peak, best, top)
            features = features.copy(
                head = head.evaluate(HeadInputs.f1(raw, features, lafMax, e.background, duration)),
            )
        }
        val startSample = e.startSample
        val endSample = e.startSample + (end - e.startTick) * tickSamples
        // Only retained classifier results that have a decision and overlap the event's sample
        // range count.
        val frames = results.filter { it.decision != null && it.endSample > startSample && it.startSample < endSample }
        val byCategory = frames.groupBy { it.decision!!.category }
        // The dominant category has the highest summed score, but dominantScore is its highest
        // single-frame score. Each label keeps its best score, and the three best labels are kept.
        val dominant = byCategory.maxByOrNull { (_, list) -> list.sumOf { it.decision!!.score } }
        val labels = frames.flatMap { it.top }.groupBy { it.label }
            .map { (label, s) -> LabelScore(label, s.maxOf { it.score }) }
            .sortedByDescending { it.score }
            .take(TOP_LABELS)
        val event = NoiseEvent(
            startEpochMs = e.startMs,
            startIso = Iso.format(e.startMs, config.zone, millis = true),
            durationSeconds = duration,
            lafMaxDb = lafMax,
            selDb = 10 * log10(energy * TICK_S),
            backgroundDb = e.background,
            thresholdDb = e.background + config.eventExcessDb,
            dominantCategory = dominant?.key,
            dominantScore = dominant?.value?.maxOf { it.decision!!.score } ?: 0.0,
            topLabels = labels,
            classifierFrames = frames.size,
            calibrationId = config.calibrationId,
            audioSource = config.source,
            calibrated = config.calibrated,
            minLevelDb = config.eventMinLevelDb,
            features = features,
        )
        // Wind events are counted apart from other events.
        if (event.wind) windEventCount++ else eventCount++
        listener.onEvent(event, startSample, endSample)
    }

    private fun classifyWindow(t: LafTick) {
        val c = classifier!!
        val window = FloatArray(c.inputLength)
        // With the buffer not yet full, it returns without moving nextClassifyAt, so the next tick
        // tries again.
        if (!stream16!!.copyLatest(window, window.size)) return
        nextClassifyAt = sample + classifyEvery
        var gain = 0.0
        var top = emptyList<LabelScore>()
        // An invalid tick still produces a result, with no labels, no decision and gain 0, and it
        // is not counted in the minute shares.
        if (t.valid) {
            if (config.classifierNormalize) gain = ClassifierPreprocessor.normalize(window)
            val scores = c.classify(window)
            // Indices of the three highest scores, best first.
            top = c.labels.indices.sortedByDescending { scores[it] }.take(TOP_LABELS)
                .map { LabelScore(c.labels[it], scores[it]) }
        }
        val decision = if (t.valid) CategoryDecision.from(top) else null
        val result = ClassifierResult(
            endSample = sample,
            windowSamples48k = window.size.toLong() * decimation,
            endEpochMs = t.epochMs,
            top = top,
            decision = decision,
            inputGainDb = gain,
            lafDb = t.lafDb,
            lafMaxDb = t.lafMaxDb,
            ignoredInvalid = !t.valid,
        )
        if (t.valid) {
            classifierFrames++
            decision?.let { categoryFrames.merge(it.category, 1, Int::plus) }
        }
        results += result
        // Keeps the latest 600 results; at a 1 s interval that is ten minutes for matching events.
        while (results.size > MAX_RESULTS) results.removeFirst()
        listener.onClassifier(result)
    }

    /** Schliesst ein offenes Ereignis und gibt die angefangene Minute aus (Messende). */
    fun flush() {
        // An open event ends after its last qualifying tick, waiting pending events are emitted
        // without waiting for the head, and a started minute is emitted with its actual duration.
        // Samples of an unfinished tick are not reported.
        open?.let(::close)
        emitPending(force = true)
        if (minuteTicks > 0) emitMinute()
    }

    companion object {
        const val TICK_S = 0.125
        const val TAU_FAST_S = 0.125
        /**
         * 60 s divided by 0.125 s.
         */
        const val MINUTE_TICKS = 480

        /** Ein Ereignis endet nach 0,5 s unter der Schwelle. */
        const val END_HOLD_TICKS = 4
        const val RESYNC_MS = 2_000L
        private const val TOP_TICKS = 8
        private const val TOP_LABELS = 3
        private const val MAX_RESULTS = 600
    }
}
