package ch.elmera.dsp.classify

/**
 * Event scores from one event head, with its decision and the scalar inputs
 * behind it.
 */
data class EventHeadResult(
    /** Identifies the head (model asset) behind these scores. */
    val model: String,
    /** Raw class probabilities, raw model labels → score. */
    val scores: Map<String, Double>,
    /** The decided event classes, e.g. `["clap"]`; empty when none was decided. */
    val decision: List<String>,
    /** The derived scalars behind the decision, by name. */
    val inputs: Map<String, Double>
)
