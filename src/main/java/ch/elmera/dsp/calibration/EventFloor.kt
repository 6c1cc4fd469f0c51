package ch.elmera.dsp.calibration

import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

/** Wie eine neue Kalibrierung die absoluten Pegel verschiebt. */
object EventFloor {
    /** [deltaDb]: neuer minus alter Offset. */
    data class Adjustment(val deltaDb: Double)

    /** "+2,0", "−1,5" (U+2212) oder "0,0": auf Zehntel gerundet, Vorzeichen nur wenn ungleich 0. */
    fun signed(deltaDb: Double): String {
        val tenths = (abs(deltaDb) * 10).roundToLong()
        val number = String.format(Locale.GERMANY, "%d,%d", tenths / 10, tenths % 10)
        return when {
            tenths == 0L -> number
            deltaDb > 0 -> "+$number"
            else -> "\u2212$number"
        }
    }
}
