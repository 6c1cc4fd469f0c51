package ch.elmera.dsp.calibration

import ch.elmera.dsp.Acoustics
import kotlin.math.abs

/** Umrechnung zwischen Kalibrier-Offset und Abweichung vom Standard-Offset. */
object CalibrationMath {
    /** Abweichungen über diesem Betrag sind unplausibel und werden nachgefragt. */
    const val IMPLAUSIBLE_DB = 20.0

    fun deviationFromDefault(offsetDb: Double): Double = offsetDb - Acoustics.DEFAULT_CALIBRATION_OFFSET_DB

    fun offsetFromDeviation(deviationDb: Double): Double = deviationDb + Acoustics.DEFAULT_CALIBRATION_OFFSET_DB

    fun implausible(offsetDb: Double): Boolean = abs(deviationFromDefault(offsetDb)) > IMPLAUSIBLE_DB
}
