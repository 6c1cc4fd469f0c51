/*
 * Second-order Butterworth high- and low-pass filters, designed by bilinear transform and run per
 * sample in transposed direct form II with two state values. Each instance holds state, so one
 * signal needs its own filter, and reset() clears it between runs.
 */
package ch.elmera.dsp

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Butterworth-Filter 2. Ordnung (Biquad, Q = 1/√2), bilinear transformiert. */
class Butterworth private constructor(
    private val b0: Double,
    private val b1: Double,
    private val b2: Double,
    private val a1: Double,
    private val a2: Double,
) {
    private var z1 = 0.0
    private var z2 = 0.0

    fun process(x: Double): Double {
        val y = b0 * x + z1
        z1 = b1 * x - a1 * y + z2
        z2 = b2 * x - a2 * y
        return y
    }

    fun reset() {
        z1 = 0.0
        z2 = 0.0
    }

    companion object {
        private fun design(fc: Double, sampleRate: Int, high: Boolean): Butterworth {
            val w0 = 2 * PI * fc / sampleRate
            // The Q factor is 1/√2 here, which sets alpha.
            val alpha = sin(w0) / (2 * (1 / sqrt(2.0)))
            val c = cos(w0)
            val a0 = 1 + alpha
            val b1 = if (high) -(1 + c) else 1 - c
            val b0 = if (high) (1 + c) / 2 else (1 - c) / 2
            // All coefficients are divided by a0 so that a0 becomes 1; b2 equals b0 for both
            // filter types.
            return Butterworth(b0 / a0, b1 / a0, b0 / a0, -2 * c / a0, (1 - alpha) / a0)
        }

        fun highpass(fc: Double, sampleRate: Int) = design(fc, sampleRate, high = true)

        fun lowpass(fc: Double, sampleRate: Int) = design(fc, sampleRate, high = false)
    }
}
