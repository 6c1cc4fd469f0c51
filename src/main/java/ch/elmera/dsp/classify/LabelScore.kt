package ch.elmera.dsp.classify

/** One predicted class: its [label] and a confidence [score]. */
data class LabelScore(val label: String, val score: Float)
