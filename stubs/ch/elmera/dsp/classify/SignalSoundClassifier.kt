/*
 * STAND-IN, not the real thing: the app's audio classifier is a trained model that can't be had
 * here. This plain replacement scores each 16 kHz window from the signal itself (zero-crossing
 * rate as a pitch measure and the frame-to-frame level modulation), so that categories reach
 * minutes, events and the loud alert. Its scores mean nothing beyond that.
 */
package ch.elmera.dsp.classify

import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sqrt

class SignalSoundClassifier : SoundClassifier {
    override val inputLength = ClassifierPreprocessor.YAMNET_INPUT_SAMPLES
    override val inputSampleRate = ClassifierPreprocessor.YAMNET_SAMPLE_RATE

    /** Label, zero-crossing centre in Hz, and whether it is strongly modulated. */
    private val profiles = listOf(
        Triple("Motorcycle", 150.0, false),
        Triple("Traffic noise, roadway noise", 500.0, false),
        Triple("Train", 300.0, true),
        Triple("Aircraft", 2_500.0, false),
        Triple("Speech", 900.0, true),
        Triple("Jackhammer", 1_500.0, true),
    )

    override val labels = listOf("Silence") + profiles.map { it.first }

    override fun classify(window: FloatArray): FloatArray {
        var sumSq = 0.0
        var crossings = 0
        for (i in window.indices) {
            sumSq += window[i] * window[i]
            if (i > 0 && (window[i - 1] < 0f) != (window[i] < 0f)) crossings++
        }
        val rms = sqrt(sumSq / window.size)
        if (rms < 1e-4) return FloatArray(labels.size).also { it[0] = 1f }
        val pitchHz = crossings / 2.0 * inputSampleRate / window.size
        // Level modulation: coefficient of variation of the 20 ms frame RMS.
        val frame = inputSampleRate / 50
        val levels = (0 until window.size / frame).map { f ->
            sqrt((f * frame until (f + 1) * frame).sumOf { window[it].toDouble() * window[it] } / frame)
        }
        val mean = levels.average()
        val cv = sqrt(levels.sumOf { (it - mean) * (it - mean) } / levels.size) / mean
        val modulated = cv > 0.35
        return FloatArray(labels.size) { i ->
            if (i == 0) return@FloatArray 0f
            val (_, centre, wantsModulation) = profiles[i - 1]
            val d = ln(pitchHz.coerceAtLeast(1.0) / centre)
            val pitchScore = exp(-d * d / (2 * 0.35 * 0.35))
            (pitchScore * if (modulated == wantsModulation) 1.0 else 0.3).toFloat()
        }
    }

    override fun close() {}
}
