/*
 * Checks LV95 conversion both ways, 100 m cell names, and LocationNoise.shift, which moves points
 * by an offset fixed per cell and keyed by a secret.
 */
package ch.elmera.dsp.geo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GeoTest {
    @Test
    fun aSwissPointConvertsToLv95AndBack() {
        // swisstopo's worked example: 46° 2' 38.87" N, 8° 43' 49.79" E is E 2 700 000, N 1 100 000.
        val lat = 46 + 2 / 60.0 + 38.87 / 3600
        val lon = 8 + 43 / 60.0 + 49.79 / 3600
        val en = Lv95.wgs84ToLv95(lat, lon)
        assertEquals(2_700_000.0, en.e, 1.0)
        assertEquals(1_100_000.0, en.n, 1.0)
        // Integer E/N back to degrees, within 2e-5°.
        val back = Lv95.lv95ToWgs84(2_700_000, 1_100_000)
        assertEquals(lat, back.lat, 2e-5)
        assertEquals(lon, back.lon, 2e-5)
        // Cells truncate to 100 m: 2 700 099.9 falls in cell 27000.
        assertEquals("27000_11000", Lv95.lv95ToCell(2_700_099.9, 1_100_000.0))
    }

    @Test
    fun theShiftIsStablePerCellAndStaysInsideSwitzerland() {
        // A fixed secret makes the shift repeatable within the test.
        val secret = ByteArray(LocationNoise.SECRET_BYTES) { it.toByte() }
        val a = LocationNoise.shift(secret, 2_600_010.0, 1_200_010.0, 50)
        val b = LocationNoise.shift(secret, 2_600_020.0, 1_200_020.0, 50)
        // Same cell, same offset: the two points stay 10 m apart on each axis.
        assertEquals(10, b.e - a.e)
        assertEquals(10, b.n - a.n)
        // A different third argument gives a different shift for the same point.
        assertNotEquals(a, LocationNoise.shift(secret, 2_600_010.0, 1_200_010.0, 100))
        // Points on the upper E/N bound still land inside after shifting.
        val edge = LocationNoise.shift(secret, LocationNoise.E_MAX.toDouble(), LocationNoise.N_MAX.toDouble(), 200)
        assertTrue(LocationNoise.inBounds(edge.e, edge.n))
        // A third argument of 30 is rejected with an exception.
        assertTrue(runCatching { LocationNoise.shift(secret, 2_600_000.0, 1_200_000.0, 30) }.isFailure)
    }
}
