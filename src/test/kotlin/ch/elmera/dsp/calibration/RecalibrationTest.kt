/*
 * Checks that recalibration moves each absolute level by the change of offset and stamps the new
 * calibration. It also checks that the levels and origin from the first recalibration are kept,
 * and it tests the plausibility bound and the signed formatting.
 */
package ch.elmera.dsp.calibration

import ch.elmera.dsp.event
import ch.elmera.dsp.minute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RecalibrationTest {
    @Test
    fun levelsShiftByTheChangeOfOffsetAndTheFirstOriginalsStay() {
        val m = minute(laeq = 55.0, l90 = 50.0, offset = 100.0)
        // 102.5 − 100 = +2.5 dB on every level, including the local floor.
        val once = Recalibration.recalibrate(m, Recalibration.Target(3, 102.5, "UNPROCESSED"))
        assertEquals(57.5, once.laeqDb, 1e-9)
        assertEquals(52.5, once.l90Db, 1e-9)
        assertEquals(52.5, once.localFloorDb, 1e-9)
        assertEquals(102.5, once.calibrationOffsetDb, 0.0)
        assertEquals(3L, once.calibrationId)
        assertTrue(once.recalibrated && once.calibrated)
        // The minute had no calibrationId, so the origin is DEFAULT_FROM.
        assertEquals(Recalibration.DEFAULT_FROM, once.recalibratedFromId)

        // From 102.5 to 99 is −3.5 dB, so 57.5 → 54.0. origLevels, the original offset 100 and the
        // origin stay those of the first step.
        val twice = Recalibration.recalibrate(once, Recalibration.Target(4, 99.0, "UNPROCESSED"))
        assertEquals(54.0, twice.laeqDb, 1e-9)
        assertEquals(m.levels, twice.origLevels)
        assertEquals(100.0, twice.recalibrationOffsetDb!!, 0.0)
        assertEquals(Recalibration.DEFAULT_FROM, twice.recalibratedFromId)
        // The input record is left unchanged; a new one is returned.
        assertFalse(m.recalibrated)
    }

    @Test
    fun eventsShiftAbsoluteLevelsButKeepTheirExcess() {
        val e = event(lafMax = 75.0, background = 50.0, calibrationId = 2)
        // The old offset is passed in. 97 − 100 = −3 dB moves LAFmax, background, threshold and
        // local floor, while the excess stays 75 − 50 = 25.
        val r = Recalibration.recalibrate(e, oldOffsetDb = 100.0, Recalibration.Target(5, 97.0, "UNPROCESSED"))
        assertEquals(72.0, r.lafMaxDb, 1e-9)
        assertEquals(47.0, r.backgroundDb, 1e-9)
        assertEquals(53.5, r.thresholdDb, 1e-9)
        assertEquals(47.0, r.features!!.localFloorDb, 1e-9)
        assertEquals(25.0, r.features!!.excessDb, 1e-9)
        assertEquals(e.levels, r.origLevels)
        // The origin is the event's previous calibrationId as text.
        assertEquals("2", r.recalibratedFromId)
        assertEquals(5L, r.calibrationId)
    }

    @Test
    fun deviationsOverTwentyDbAreImplausibleAndTheSignedFormRounds() {
        val d = ch.elmera.dsp.Acoustics.DEFAULT_CALIBRATION_OFFSET_DB
        // Exactly 20 dB off is still plausible; 20.1 dB is not.
        assertFalse(CalibrationMath.implausible(d + 20.0))
        assertTrue(CalibrationMath.implausible(d - 20.1))
        assertEquals(d + 3.0, CalibrationMath.offsetFromDeviation(CalibrationMath.deviationFromDefault(d + 3.0)), 1e-9)
        // One decimal with a comma, an explicit plus sign, and U+2212 for minus; −0.04 rounds to
        // zero and gets no sign.
        assertEquals("+2,0", EventFloor.signed(1.96))
        assertEquals("\u22121,5", EventFloor.signed(-1.5))
        assertEquals("0,0", EventFloor.signed(-0.04))
    }
}
