package ch.elmera.dsp.geo

import kotlin.math.floor

/**
 * Schweizer Landeskoordinaten LV95 (E/N in Metern) und WGS84, nach den veröffentlichten
 * Näherungsformeln von swisstopo (Genauigkeit etwa 1 m), sowie der Rasterschlüssel.
 */
object Lv95 {
    data class En(val e: Double, val n: Double)

    data class Wgs84(val lat: Double, val lon: Double)

    /** Kantenlänge einer Rasterzelle in Metern. */
    const val CELL_M = 100

    /** Schlüssel der [CELL_M]-Zelle, die den Punkt enthält, z. B. "26000_12000". */
    fun lv95ToCell(e: Double, n: Double): String =
        "${floor(e / CELL_M).toLong()}_${floor(n / CELL_M).toLong()}"

    fun lv95ToCell(e: Int, n: Int): String = lv95ToCell(e.toDouble(), n.toDouble())

    fun lv95ToWgs84(e: Int, n: Int): Wgs84 = lv95ToWgs84(e.toDouble(), n.toDouble())

    fun lv95ToWgs84(e: Double, n: Double): Wgs84 {
        val y = (e - 2_600_000.0) / 1_000_000.0
        val x = (n - 1_200_000.0) / 1_000_000.0
        val lon = 2.6779094 + 4.728982 * y + 0.791484 * y * x + 0.1306 * y * x * x - 0.0436 * y * y * y
        val lat = 16.9023892 + 3.238272 * x - 0.270978 * y * y - 0.002528 * x * x -
            0.0447 * y * y * x - 0.0140 * x * x * x
        return Wgs84(lat * 100 / 36, lon * 100 / 36)
    }

    fun wgs84ToLv95(lat: Double, lon: Double): En {
        val p = (lat * 3600 - 169_028.66) / 10_000
        val l = (lon * 3600 - 26_782.5) / 10_000
        val e = 2_600_072.37 + 211_455.93 * l - 10_938.51 * l * p - 0.36 * l * p * p - 44.54 * l * l * l
        val n = 1_200_147.07 + 308_807.95 * p + 3_745.25 * l * l + 76.63 * p * p -
            194.56 * l * l * p + 119.79 * p * p * p
        return En(e, n)
    }
}
