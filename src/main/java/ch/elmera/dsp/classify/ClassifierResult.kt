package ch.elmera.dsp.classify

/**
 * One classifier evaluation: the window that was fed in, the top-scoring classes,
 * the verdict (null when no decision was made), and gate metadata.
 */
data class ClassifierResult(
  val endSample: Long, // stream position (48 kHz samples) at the window end
  val windowSamples48k: Long, // window length at 48 kHz
  val endEpochMs: Long, // wall clock at the window end
  val top: List<LabelScore>, // top-scoring classes
  val decision: CategoryDecision?, // null = no decision
  val inputGainDb: Double, // applied RMS normalization gain
  val lafDb: Double, // ambient level at the window end
  val lafMaxDb: Double, // configured gate ceiling
  val ignoredInvalid: Boolean, // window end flagged invalid — inference skipped
) {
  /**
   * Both values are in 48 kHz samples. Example: end 96000, window 46800 (0.975 s) gives start
   * 49200.
   */
  val startSample: Long get() = endSample - windowSamples48k
}
