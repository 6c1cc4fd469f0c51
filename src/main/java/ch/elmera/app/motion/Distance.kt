package ch.elmera.app.motion

import kotlin.math.roundToInt

/**
 * Strecken werden auf 50-m-Stufen gerundet.
 */
object Distance {
    /**
     * Halves round up, so 74 m becomes 50 and 75 m becomes 100.
     */
    const val STEP_M = 50

    /** Kanonische 50-m-Rundung (null oder NaN → null = „keine Messung"). */
    fun rounded(m: Double?): Int? = m?.takeIf { !it.isNaN() }?.let { (it / STEP_M).roundToInt() * STEP_M }
}
