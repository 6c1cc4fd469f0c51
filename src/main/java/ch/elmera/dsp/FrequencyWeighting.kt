package ch.elmera.dsp

import kotlin.math.log10
import kotlin.math.pow

/**
 * Frequenzgewichtung als Filter.
 */
interface FrequencyWeighting {
    val sampleRate: Int

    fun process(x: Double): Double

    /** Theoretische Magnitude in dB bei [freqHz]. */
    fun magnitudeDb(freqHz: Double): Double

    fun reset()
}

/** dB aus einem Amplitudenverhältnis (20·log10). */
fun ampDb(x: Double) = 20.0 * log10(x)

/**
 * This is the power inverse of 10·log10, so 3 dB gives about 2.0.
 */
fun Double.dbToPower() = 10.0.pow(this / 10.0)
