package ch.elmera.dsp.classify

/**
 * Scores one mono PCM window against an audio classifier.
 */
interface SoundClassifier : AutoCloseable {

    /** The window length in samples the model expects per call. */
    val inputLength: Int

    /** Required PCM sample rate in Hz. */
    val inputSampleRate: Int

    /** Supported class names in raw label order; raw scores are indexed the same way. */
    val labels: List<String>

    /**
     * Scores one window of [inputLength] mono samples. Returns raw per-class
     * scores indexed like [labels].
     */
    fun classify(window: FloatArray): FloatArray
}
