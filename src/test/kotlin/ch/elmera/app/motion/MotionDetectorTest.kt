package ch.elmera.app.motion

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MotionDetectorTest {
    /** Feeds [seconds] seconds at 20 Hz from [fromS]; a shaking second alternates 1 m/s² around g. */
    private fun feed(d: MotionDetector, fromS: Int, seconds: Int, shaking: Boolean): List<MotionDetector.Transition> {
        val out = mutableListOf<MotionDetector.Transition>()
        for (s in fromS until fromS + seconds) for (k in 0 until 20) {
            val z = MotionDetector.G.toFloat() + if (shaking && k % 2 == 0) 1f else 0f
            out += d.onSample(s * 1000L + k * 50L, 0f, 0f, z)
        }
        return out
    }

    @Test
    fun entersMovingAfterTwentyActiveSecondsAndReturnsAfterThreeQuietMinutes() {
        val d = MotionDetector()
        assertTrue(feed(d, 0, 20, shaking = true).isEmpty())
        val enter = feed(d, 20, 1, shaking = true) + d.advanceTo(21_000)
        assertEquals(listOf(MotionDetector.State.MOVING), enter.map { it.to })
        assertEquals(0L, enter.single().spanStartMs)
        assertEquals(MotionDetector.State.MOVING, d.state)
        // 180 closed seconds in the state are needed before STILL can come back.
        assertTrue(feed(d, 21, 170, shaking = false).isEmpty())
        val exit = feed(d, 191, 20, shaking = false)
        assertEquals(listOf(MotionDetector.State.STILL), exit.map { it.to })
    }

    @Test
    fun secondsWithTooFewSamplesOrAGapDoNotCountAsActive() {
        val d = MotionDetector()
        // Four samples a second are below the minimum of five: never active.
        for (s in 0 until 40) for (k in 0 until 4) {
            val z = MotionDetector.G.toFloat() + if (k % 2 == 0) 1f else 0f
            assertTrue(d.onSample(s * 1000L + k * 200L, 0f, 0f, z).isEmpty())
        }
        assertTrue(d.advanceTo(100_000).isEmpty())
        assertEquals(MotionDetector.State.STILL, d.state)
    }
}
