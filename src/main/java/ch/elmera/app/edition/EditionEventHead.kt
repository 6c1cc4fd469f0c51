package ch.elmera.app.edition

import ch.elmera.dsp.classify.EventHeadClassifier

/** Offene Edition: kein ML-Klassifikator. */
object EditionEventHead {
    /**
     * Callers always receive null here, so no classifier runs.
     */
    fun create(): EventHeadClassifier? = null
}
