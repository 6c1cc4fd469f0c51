package ch.elmera.dsp.classify

/**
 * A trained event-head classifier: scores a soft label vector from named input
 * features and decides which classes fire.
 */
interface EventHeadClassifier {
  val name: String

  /** The exact, ordered feature contract of the head. */
  val inputNames: List<String>

  /** The model's learned vocabulary — positions match [predict]'s output. */
  val classes: List<String>

  /**
   * The forward pass only (with its internal scaler): features in, soft class
   * scores out. [evaluate] is this plus [decide].
   */
  fun predict(inputs: DoubleArray): DoubleArray

  /** The decision rule: fired classes from soft scores. */
  fun decide(scores: DoubleArray): List<String>

  /** Turn the named features into one audit row: soft scores and decisions. Missing features become NaN. */
  fun evaluate(features: Map<String, Double>): EventHeadResult {
    // Values are placed in [inputNames] order, whatever order the map has. A name absent from the
    // map becomes NaN, which the head's imputation replaces.
    val raw = DoubleArray(inputNames.size) { features[inputNames[it]] ?: Double.NaN }
    // The scores are read by position against [classes], so they need one entry per class.
    val scores = predict(raw)
    return EventHeadResult(
      name,
      classes.indices.associate { classes[it] to scores[it] },
      decide(scores),
      inputNames.indices.associate { inputNames[it] to raw[it] },
    )
  }
}
