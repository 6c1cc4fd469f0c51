/*
 * Checks the CSV exports and the measurement summary on records built by minute() and event(),
 * with each expected value traced from those builders' defaults.
 */
package ch.elmera.dsp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SummariesTest {
    @Test
    fun theCsvHasItsHeaderAndOneRowPerRecord() {
        val minutes = listOf(minute(0, shares = mapOf("loud_vehicle" to 0.25)), minute(60_000, laeq = Double.NaN))
        // Share columns follow the given category list; with null as third argument no at_floor
        // column appears.
        val csv = Csv.minutes(minutes, listOf("loud_vehicle", "aircraft"), null).lines().filter { it.isNotEmpty() }
        // Header plus one row per minute, once empty lines are dropped.
        assertEquals(3, csv.size)
        val header = csv[0].split(",")
        assertTrue("share_loud_vehicle" in header && "share_aircraft" in header && "at_floor" !in header)
        val row = csv[1].split(",")
        assertEquals(header.size, row.size)
        assertEquals("55.0", row[header.indexOf("laeq_db")])
        assertEquals("0.25", row[header.indexOf("share_loud_vehicle")])
        // A NaN level is written as an empty field.
        assertEquals("", csv[2].split(",")[header.indexOf("laeq_db")])
        val events = Csv.events(listOf(event(category = "aircraft"))).lines().filter { it.isNotEmpty() }
        assertEquals(2, events.size)
        assertEquals(events[0].split(",").size, events[1].split(",").size)
        assertTrue(events[1].contains("aircraft"))
    }

    @Test
    fun theSummaryWeighsMinutesByEnergyAndSplitsWindEvents() {
        val span = MeasurementSpan(0, 180_000)
        val minutes = listOf(
            minute(0, laeq = 60.0, l90 = 50.0, l10 = 62.0, calibrationId = 1),
            minute(60_000, laeq = 70.0, l90 = 54.0, l10 = 72.0, calibrationId = 1),
            minute(120_000, laeq = 90.0, coverage = 0.4, calibrationId = 1),
        )
        val events = listOf(
            event(1_000, lafMax = 80.0, background = 50.0, category = "aircraft"),
            event(2_000, lafMax = 62.0, background = 52.0),
            event(3_000, lafMax = 95.0, wind = true),
            event(4_000, lafMax = 40.0),
        )
        val s = MeasurementSummarizer.summarize(span, minutes, events, eventMinLevelDb = 45.0)
        // The minute at 40 % coverage is left out; the other two average by energy: 10·log10((10^6
        // + 10^7) / 2) ≈ 67.4 dB over 120 s.
        assertEquals(67.4, s.laeqDb, 0.05)
        assertEquals(120.0, s.measuredSeconds, 0.0)
        assertEquals(1, s.excludedMinutes)
        // The 40 dB event is under the 45 dB minimum and the wind event is counted apart, leaving
        // two.
        assertEquals(2, s.eventCount)
        assertEquals(1, s.strongEventCount)
        assertEquals(1, s.windEventCount)
        assertEquals(80.0, s.loudestEvent!!.lafMaxDb, 0.0)
        // An event without a category is counted under n/a.
        assertEquals(mapOf("aircraft" to 1, "n/a" to 1), s.eventsByCategory)
        // Two events in 120 s make 60 an hour.
        assertEquals(60.0, s.eventsPerHour, 1e-9)
        // The median L90 of the kept minutes, 50 and 54, is 52.
        assertEquals(52.0, s.humDb, 1e-9)
        // The mean of L10 − L90 over the kept minutes: (12 + 18) / 2 = 15.
        assertEquals(15.0, s.dynamicsDb, 1e-9)
        assertTrue(s.allCalibrated)
        assertFalse(s.anyRecalibrated)
        assertNull(s.humLimitDb)
        // Zero measured time and no minutes give NaN rather than an error.
        assertTrue(Dynamics.eventsPerHour(3, 0.0).isNaN())
        assertTrue(Dynamics.medianL90(emptyList()).isNaN())
    }

    @Test
    fun theNoiseFloorNeedsAnHourOfValidMinutesPerSource() {
        // Sixty minutes with L90 from 40 to 99 dB, all at offset 100 and source UNPROCESSED.
        val minutes = (0 until 60).map { minute(it * 60_000L, l90 = 40.0 + it, offset = 100.0) }
        // 59 minutes are one short of the hour.
        assertNull(NoiseFloor.estimate("UNPROCESSED", minutes.drop(1)))
        // No minute was taken with source MIC.
        assertNull(NoiseFloor.estimate("MIC", minutes))
        val estimate = NoiseFloor.estimate("UNPROCESSED", minutes)!!
        // P2 of 60 values is the 2nd smallest raw L90: 41 − 100.
        assertEquals(-59.0, estimate.floorRawDb, 1e-9)
        val limit = NoiseFloor.Limit(estimate, activeOffsetDb = 105.0)
        // The floor −59 at the active offset 105 is 46; the limit lies 3 dB above it.
        assertEquals(49.0, limit.limitDb, 1e-9)
        // The minute's L90 is moved to the active offset first: 44 − 100 + 105 = 49, on the limit;
        // 44.1 gives 49.1, over it.
        assertTrue(limit.atFloor(minute(l90 = 44.0, offset = 100.0)))
        assertFalse(limit.atFloor(minute(l90 = 44.1, offset = 100.0)))
        // Low coverage keeps a minute off the floor whatever its level.
        assertFalse(limit.atFloor(minute(l90 = 40.0, offset = 100.0, coverage = 0.3)))
        // One of two minutes at the floor (41 → 46) is enough.
        assertTrue(limit.mostlyAtFloor(listOf(minute(l90 = 41.0), minute(l90 = 60.0))))
    }
}
