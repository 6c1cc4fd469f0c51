package ch.elmera.app.upload

import ch.elmera.dsp.geo.LocationNoise
import ch.elmera.dsp.geo.Lv95
import kotlin.math.roundToInt

/**
 * A place as the user pastes it: LV95 ("2 600 000 / 1 200 000", apostrophes allowed) or WGS84
 * degrees ("46.948, 7.447"), and the conversion of a WGS84 fix; both checked against
 * Switzerland's LV95 box.
 */
object CellInput {
    sealed interface Parsed {
        /** LV95 metres and the cell that holds them. */
        data class Ok(val e: Double, val n: Double, val cell: String) : Parsed

        data class Error(val message: String) : Parsed
    }

    const val NOT_RECOGNISED = "Eingabe nicht erkannt"

    private val NUMBER = Regex("""-?\d+(?:[.,]\d+)?""")

    fun parse(text: String): Parsed {
        val cleaned = text.replace(Regex("""(?<=\d)['’\u00A0\u202F ](?=\d{3}\b)"""), "")
        val numbers = NUMBER.findAll(cleaned).map { it.value.replace(',', '.').toDouble() }.toList()
        if (numbers.size != 2) return Parsed.Error(NOT_RECOGNISED)
        val (a, b) = numbers
        return when {
            a >= 1_000_000 && b >= 1_000_000 -> lv95(if (a > b) a else b, if (a > b) b else a, "Der Ort")
            a in -90.0..90.0 && b in -180.0..180.0 -> fromLatLon(a, b, "Der Ort")
            else -> Parsed.Error(NOT_RECOGNISED)
        }
    }

    /** [label] names the place in the message when it lies outside Switzerland. */
    fun fromLatLon(lat: Double, lon: Double, label: String): Parsed {
        val en = Lv95.wgs84ToLv95(lat, lon)
        return lv95(en.e, en.n, label)
    }

    private fun lv95(e: Double, n: Double, label: String): Parsed =
        if (LocationNoise.inBounds(e.roundToInt(), n.roundToInt())) Parsed.Ok(e, n, Lv95.lv95ToCell(e, n))
        else Parsed.Error("$label liegt ausserhalb der Schweiz.")
}
