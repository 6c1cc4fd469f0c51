/*
 * Feeds MeasurementEngine with synthetic sine tones at 48 kHz and checks what its listener
 * receives: per-tick levels, per-minute records, and events with their sample ranges. Expected
 * values come from the tone amplitude. A sine of amplitude A has an RMS of A/√2, and the config's
 * 100 dB offset turns that dBFS into the reported level. Each test feeds first, then calls flush
 * to get the unfinished last minute, then inspects the Recorder.
 */
package ch.elmera.dsp

import ch.elmera.dsp.classify.SoundClassifier
import java.time.ZoneOffset
import kotlin.math.PI
import kotlin.math.log10
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MeasurementEngineTest {
    /**
     * Keeps every callback in arrival order; events keep their start and end sample indices for
     * duration checks.
     */
    private class Recorder : MeasurementEngine.Listener {
        val ticks = mutableListOf<LafTick>()
        val minutes = mutableListOf<MinuteRecord>()
        val events = mutableListOf<Triple<NoiseEvent, Long, Long>>()
        override fun onTick(tick: LafTick) { ticks += tick }
        override fun onMinute(record: MinuteRecord) { minutes += record }
        override fun onEvent(event: NoiseEvent, startSample: Long, endSample: Long) { events += Triple(event, startSample, endSample) }
    }

    /**
     * offsetDb 100 means reported level = dBFS + 100; calibrationId 7 must reappear in every
     * minute.
     */
    private val config = EngineConfig(
        offsetDb = 100.0, calibrated = true, calibrationId = 7L, source = "UNPROCESSED",
        eventsEnabled = true, zone = ZoneOffset.UTC,
    )

    /** Feeds [seconds] of a sine whose amplitude [amp] may change with time, in 100 ms blocks. */
    private fun feed(engine: MeasurementEngine, seconds: Double, hz: Double = 1000.0, amp: (Double) -> Double) {
        // 4800 samples is 100 ms at 48 kHz; the same array is refilled and handed to process on
        // each pass.
        val block = FloatArray(4800)
        var n = 0L
        // Stops at the first whole block at or past the requested length, e.g. 66 s gives 660
        // blocks.
        while (n < seconds * 48_000) {
            for (i in block.indices) {
                // Time comes from the absolute sample index, so the phase and the amp(t) switch
                // points carry across blocks.
                val t = (n + i) / 48_000.0
                block[i] = (amp(t) * sin(2 * PI * hz * t)).toFloat()
            }
            engine.process(block, block.size)
            n += block.size
        }
    }

    /** RMS level of a sine of amplitude [amp] in dBFS. */
    private fun dbfs(amp: Double) = 20 * log10(amp / Math.sqrt(2.0))

    @Test
    fun aSteadyMinuteGivesItsLevelAndABurstGivesOneEvent() {
        val rec = Recorder()
        // No classifier, so no category data enters the minutes.
        val engine = MeasurementEngine(config, null, rec, classifier = null)
        // 66 s of a 1 kHz tone at amplitude 0.01, with one second 20 dB louder from 62 s on.
        feed(engine, 66.0) { t -> if (t >= 62.0 && t < 63.0) 0.1 else 0.01 }
        // Without flush the last 6 s would stay unreported and minutes would hold only one record.
        engine.flush()

        // dbfs(0.01) = 20·log10(0.00707) ≈ −43.01, so the tone reads about 56.99 dB.
        val level = dbfs(0.01) + 100.0
        val minute = rec.minutes.first()
        // 66 s give one full 60 s minute and a 6 s remainder; the burst at 62 s lands in the
        // second one.
        assertEquals(2, rec.minutes.size)
        assertEquals(60.0, minute.durationSeconds, 1e-9)
        // A constant tone puts LAeq and every percentile on the same level.
        for (l in listOf(minute.laeqDb, minute.l1Db, minute.l10Db, minute.l50Db, minute.l90Db)) assertEquals(level, l, 0.2)
        assertEquals(level, minute.lafMaxDb, 0.3)
        assertEquals(1.0, minute.coverage, 1e-9)
        assertEquals(0, minute.eventCount)
        assertEquals(7L, minute.calibrationId)
        assertEquals(100.0, minute.calibrationOffsetDb, 0.0)
        assertEquals(1, rec.minutes[1].eventCount)

        val (event, startSample, endSample) = rec.events.single()
        // 62 s × 48 000 = 2 976 000, the first sample of the louder block.
        assertEquals(62 * 48_000L, startSample)
        // Amplitude 0.1 against 0.01 is 20·log10(10) = 20 dB louder.
        assertEquals(level + 20, event.lafMaxDb, 0.3)
        assertEquals(level, event.backgroundDb, 0.3)
        // The threshold sits 6.5 dB over the background.
        assertEquals(level + 6.5, event.thresholdDb, 0.3)
        assertEquals(20.0, event.features!!.excessDb, 0.5)
        // The Fast decay keeps the level over the threshold for a few ticks after the burst.
        assertTrue(event.durationSeconds in 1.0..1.75)
        // Duration and sample range must agree to within one sample.
        assertEquals(event.durationSeconds * 48_000, (endSample - startSample).toDouble(), 1.0)
        assertEquals(EventShape.IMPULSE, event.features!!.shape)
        assertFalse(event.wind)
        // SEL of about 1.3 s near the peak: above LAFmax, below LAFmax + 10·log10(2 s).
        assertTrue(event.selDb > event.lafMaxDb - 1 && event.selDb < event.lafMaxDb + 3)
    }

    @Test
    fun aWeightingFollowsTheIecCurve() {
        // magnitudeDb gives the filter's gain at a frequency, 0 dB at 1 kHz.
        val a = AWeighting(48_000)
        assertEquals(0.0, a.magnitudeDb(1000.0), 0.01)
        assertEquals(-19.1, a.magnitudeDb(100.0), 0.1)
        assertEquals(-1.1, a.magnitudeDb(8000.0), 0.1)
        // The filter itself: a 100 Hz tone reads 19.1 dB below the same tone at 1 kHz.
        val rec = Recorder()
        val engine = MeasurementEngine(config.copy(eventsEnabled = false), null, rec, null)
        feed(engine, 2.0, hz = 100.0) { 0.1 }
        // dbfs(0.1) ≈ −23.01, so 76.99 − 19.1 ≈ 57.9 dB; the last tick, after 2 s, is read so the
        // filter has settled.
        assertEquals(dbfs(0.1) + 100.0 - 19.1, rec.ticks.last().leqDb, 0.3)
    }

    @Test
    fun digitalSilenceIsInvalidAndQuietOrDisabledEventsAreNotReported() {
        val rec = Recorder()
        // The 70 dB gate lies above every level this tone reaches (about 57 dB at the peak).
        val engine = MeasurementEngine(config.copy(eventMinLevelDb = 70.0), null, rec, null)
        // 10 s of silence, then 20 s of tone with a burst peaking near 60 dB, under the 70 dB gate.
        feed(engine, 30.0) { t -> when { t < 10 -> 0.0; t in 20.0..21.0 -> 0.01; else -> 0.001 } }
        engine.flush()
        // 30 s fed and flushed give one partial minute.
        val minute = rec.minutes.single()
        // The first tick falls in the all-zero stretch.
        assertFalse(rec.ticks.first().valid)
        // Only the 20 s of tone count as valid.
        assertEquals(20.0, minute.validSeconds, 0.2)
        // Coverage is taken against a full 60 s minute, not the 30 s fed: 20 / 60 ≈ 0.33.
        assertEquals(20.0 / 60, minute.coverage, 0.01)
        assertTrue(rec.events.isEmpty())

        val off = Recorder()
        val disabled = MeasurementEngine(config.copy(eventsEnabled = false), null, off, null)
        // A 20 dB burst that would otherwise qualify gives no event when events are disabled.
        feed(disabled, 30.0) { t -> if (t in 20.0..21.0) 0.1 else 0.01 }
        disabled.flush()
        assertTrue(off.events.isEmpty())
        // LAeq stays a number with events off.
        assertTrue(off.minutes.single().laeqDb.isFinite())
    }

    @Test
    fun classifierDecisionsReachMinuteSharesAndTheEvent() {
        // Always scores Motorcycle at 0.9; 15 600 samples at 16 kHz is a window of 0.975 s.
        val motorcycle = object : SoundClassifier {
            override val inputLength = 15_600
            override val inputSampleRate = 16_000
            override val labels = listOf("Speech", "Motorcycle")
            override fun classify(window: FloatArray) = floatArrayOf(0.1f, 0.9f)
            override fun close() {}
        }
        val rec = Recorder()
        val engine = MeasurementEngine(config, null, rec, motorcycle)
        feed(engine, 20.0) { t -> if (t in 15.0..16.0) 0.1 else 0.01 }
        engine.flush()
        val minute = rec.minutes.single()
        // The Motorcycle label reaches minutes as the category loud_vehicle.
        assertEquals("loud_vehicle", minute.dominantCategory)
        // Every frame gave the same decision, so the share is exactly 1.
        assertEquals(1.0, minute.categoryShares.getValue("loud_vehicle"), 1e-9)
        // 20 s hold 20 whole 0.975 s windows; the test accepts 18 to 20.
        assertTrue(minute.classifierFrames in 18..20)
        val event = rec.events.single().first
        assertEquals("loud_vehicle", event.dominantCategory)
        // dominantScore is the top label's 0.9; the float-to-double step needs the 1e-6 tolerance.
        assertEquals(0.9, event.dominantScore, 1e-6)
        assertEquals("Motorcycle", event.topLabels.first().label)
    }
}
