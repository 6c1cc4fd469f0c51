package ch.elmera.dsp.head

/**
 * Sums the tonal-band power bins ([TickSpectrum.TONAL]) of every valid tick from
 * [startTick] up to, but not including, [endTick] into [sum], counting them in [ticks].
 */
internal class TonalAccumulator(val startTick: Long) {
    /** Half-open end bound; negative while the accumulator is still open. */
    var endTick: Long = -1L

    var ticks = 0
        private set
    val sum = DoubleArray(TickSpectrum.TONAL_BINS)

    fun add(tick: Long, valid: Boolean, t: TickSpectrum) {
        // A negative endTick leaves the upper bound open; invalid ticks add nothing and are not
        // counted.
        if (!valid || tick < startTick || (endTick >= 0L && tick >= endTick)) return
        val base = TickSpectrum.TONAL[0]
        // Reads t.power, so call after analyze for this same tick and before the next analyze.
        for (i in 0 until TickSpectrum.TONAL_BINS) sum[i] += t.power[base + i]
        ticks++
    }
}
