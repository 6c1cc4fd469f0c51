package ch.elmera.dsp.classify

import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sqrt

/** YAMNet's fixed geometry: 16 kHz, exactly 15600 samples (0.975 s) per inference. */
object ClassifierPreprocessor {
  /**
   * Every window passed to the classifier is resampled to this rate and length; 15600 / 16000 =
   * 0.975 s.
   */
  const val YAMNET_SAMPLE_RATE = 16000
  const val YAMNET_INPUT_SAMPLES = 15600

  /**
   * Normalize [window] in place so its RMS level lands near [targetRmsDbfs], capping the
   * applied gain at [maxGainDb] and never attenuating. Samples are clamped to [-1, 1] after
   * the boost. Returns the applied gain in dB.
   */
  fun normalize(
    window: FloatArray,
    targetRmsDbfs: Double = -30.0,
    maxGainDb: Double = 40.0,
  ): Double {
    var sumSq = 0.0
    for (s in window) sumSq += s.toDouble() * s.toDouble()
    val rms = sqrt(sumSq / window.size)
    if (rms <= 0.0) return 0.0 // pure digital silence — nothing to boost
    // Example: RMS 0.001 is -60 dBFS, so gain is -30 - (-60) = 30 dB. A window at or above the
    // target clamps to 0.
    val gain = (targetRmsDbfs - 20 * log10(rms)).coerceIn(0.0, maxGainDb)
    if (gain == 0.0) return 0.0
    val factor = 10.0.pow(gain / 20.0).toFloat()
    // The boost can push peaks past full scale, so each sample is clamped after scaling.
    for (i in window.indices) window[i] = (window[i] * factor).coerceIn(-1f, 1f)
    return gain
  }
}
