package ch.elmera.dsp

/**
 * Signal-Features: [band] ist [bandInput] bandbegrenzt auf 250–4500 Hz, [low] und [total] sind
 * das auf 20 Hz hochpassgefilterte Signal x, tiefpassgefiltert auf 200 Hz bzw. 8 kHz.
 */
class FeatureFilters(
    sampleRate: Int,
) {
    private val bandHp = Butterworth.highpass(250.0, sampleRate)
    private val bandLp = Butterworth.lowpass(4500.0, sampleRate)
    private val hp20 = Butterworth.highpass(20.0, sampleRate)
    private val lp200 = Butterworth.lowpass(200.0, sampleRate)
    private val lp8k = Butterworth.lowpass(8000.0, sampleRate)

    var band = 0.0; private set
    var low = 0.0; private set
    var total = 0.0; private set

    fun process(x: Double, bandInput: Double) {
        // The band path filters bandInput, not x, and does not pass through the 20 Hz highpass.
        band = bandLp.process(bandHp.process(bandInput))
        // low and total share this one highpass output, so hp20 advances exactly once per sample.
        val hp = hp20.process(x)
        low = lp200.process(hp)
        total = lp8k.process(hp)
    }

    fun reset() {
        bandHp.reset()
        bandLp.reset()
        hp20.reset()
        lp200.reset()
        lp8k.reset()
    }
}
