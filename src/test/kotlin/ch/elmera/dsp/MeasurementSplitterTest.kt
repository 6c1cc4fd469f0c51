/*
 * Checks how MeasurementSplitter groups minute records, given as start time in ms and duration in
 * s, into spans, and which start owns a timestamp.
 */
package ch.elmera.dsp

import org.junit.Assert.assertEquals
import org.junit.Test

class MeasurementSplitterTest {
    @Test
    fun onlyAGapOverTenMinutesOpensANewMeasurement() {
        val min = 60_000L
        // Sorted: 0, 1 min, 12 min, 23 min + 1 ms. From 2 min to 12 min is exactly 10 min, so one
        // span runs to 13 min. From 13 min to 23 min + 1 ms is 1 ms over, so a new span starts and
        // ends 30 s later.
        val minutes = listOf(
            // Unsorted on purpose; the second minute ends exactly ten minutes before the third starts.
            (12 * min) to 60.0, 0L to 60.0, min to 60.0, (23 * min + 1) to 30.0,
        )
        assertEquals(
            listOf(MeasurementSpan(0, 13 * min), MeasurementSpan(23 * min + 1, 23 * min + 30_001)),
            MeasurementSplitter.split(minutes),
        )
        assertEquals(emptyList<MeasurementSpan>(), MeasurementSplitter.split(emptyList()))
    }

    @Test
    fun ownerIndexAllowsFiveSecondsBeforeAStart() {
        // 5 000 is exactly 5 s before 10 000, and 45 000 exactly 5 s before 50 000; one
        // millisecond earlier still falls to the previous owner.
        val starts = longArrayOf(10_000, 50_000)
        assertEquals(-1, MeasurementSplitter.ownerIndex(starts, 4_999))
        assertEquals(0, MeasurementSplitter.ownerIndex(starts, 5_000))
        assertEquals(0, MeasurementSplitter.ownerIndex(starts, 44_999))
        assertEquals(1, MeasurementSplitter.ownerIndex(starts, 45_000))
    }
}
