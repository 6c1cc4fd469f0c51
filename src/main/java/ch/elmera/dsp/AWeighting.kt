package ch.elmera.dsp

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A-Bewertung nach IEC 61672: die analoge Kurve (Pole bei 20,6 Hz, 107,7 Hz, 737,9 Hz und
 * 12 194 Hz, vier Nullstellen bei 0 Hz) bilinear transformiert, als Kette von sechs Gliedern
 * 1. Ordnung, auf 0 dB bei 1 kHz normiert.
 */
class AWeighting(override val sampleRate: Int = 48_000) : FrequencyWeighting {
    // Each section is (b0, b1, a1) of y = b0·x + b1·x[-1] − a1·y[-1].
    private val sections: Array<DoubleArray>
    private val state = Array(6) { DoubleArray(2) }
    private val gain: Double

    init {
        val k = 2.0 * sampleRate
        fun w(f: Double) = 2 * PI * f
        // s / (s + w): highpass sections; 1 / (s + w): lowpass sections.
        fun hp(f: Double) = (k + w(f)).let { d -> doubleArrayOf(k / d, -k / d, (w(f) - k) / d) }
        fun lp(f: Double) = (k + w(f)).let { d -> doubleArrayOf(1 / d, 1 / d, (w(f) - k) / d) }
        sections = arrayOf(hp(F1), hp(F1), hp(F2), hp(F3), lp(F4), lp(F4))
        gain = 1.0 / digitalMagnitude(1000.0)
    }

    /** Betrag der digitalen Kette ohne Normierung bei [f]. */
    private fun digitalMagnitude(f: Double): Double {
        val om = 2 * PI * f / sampleRate
        var mag = 1.0
        for (s in sections) {
            // |b0 + b1·e^{-jω}| / |1 + a1·e^{-jω}|
            val nr = s[0] + s[1] * cos(om); val ni = -s[1] * sin(om)
            val dr = 1 + s[2] * cos(om); val di = -s[2] * sin(om)
            mag *= sqrt(nr * nr + ni * ni) / sqrt(dr * dr + di * di)
        }
        return mag
    }

    override fun process(x: Double): Double {
        var v = x * gain
        for (i in sections.indices) {
            val s = sections[i]
            val st = state[i]
            val y = s[0] * v + s[1] * st[0] - s[2] * st[1]
            st[0] = v
            st[1] = y
            v = y
        }
        return v
    }

    override fun magnitudeDb(freqHz: Double): Double {
        val f2 = freqHz * freqHz
        val ra = F4 * F4 * f2 * f2 /
            ((f2 + F1 * F1) * sqrt((f2 + F2 * F2) * (f2 + F3 * F3)) * (f2 + F4 * F4))
        return 20 * log10(ra) + A1000
    }

    override fun reset() {
        for (st in state) st.fill(0.0)
    }

    companion object {
        const val F1 = 20.598997
        const val F2 = 107.65265
        const val F3 = 737.86223
        const val F4 = 12194.217
        /** Gain that puts the analog curve at 0 dB at 1 kHz. */
        const val A1000 = 2.0
    }
}
