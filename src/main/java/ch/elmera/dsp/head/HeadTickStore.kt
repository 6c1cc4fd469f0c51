package ch.elmera.dsp.head

/**
 * Ring buffer of per-tick values, [capacityTicks] ticks deep: tick `i` lives in slot
 * `i % capacityTicks`. Each slot holds [SUB] sub-band values and, once stored, a
 * summary of that tick's [TickSpectrum].
 */
class HeadTickStore(val capacityTicks: Int) {
    // Sub-band values per tick, [SUB] per slot. NaN for an invalid tick.
    private val sub = DoubleArray(capacityTicks * SUB)

    // Spectrum, only valid when [hasSpec] is set for the slot; otherwise reads give NaN.
    private val tob = DoubleArray(TickSpectrum.TOB.size * capacityTicks)
    /**
     * All per-slot arrays share the slot index from [idx]; [tob] is flattened as slot · TOB.size +
     * band.
     */
    private val centroid = DoubleArray(capacityTicks)
    private val lfPower = DoubleArray(capacityTicks)
    private val totalPower = DoubleArray(capacityTicks)
    private val hfPower = DoubleArray(capacityTicks)
    private val midPower = DoubleArray(capacityTicks)
    private val flatness = DoubleArray(capacityTicks)
    private val prominence = DoubleArray(capacityTicks)
    private val hasSpec = BooleanArray(capacityTicks)

    /**
     * The tick must be non-negative, because Kotlin's % keeps the sign. For example, with capacity
     * 8, tick 19 uses slot 3, and a read of tick 11 then returns tick 19's data.
     */
    private fun idx(tick: Long): Int = (tick % capacityTicks).toInt()

    // -- sub-band stage ---------------------------------------------------------

    /** Stores the tick's [SUB] sub-band values from [ms]. */
    fun putSub(tick: Long, ms: DoubleArray) {
        val i = idx(tick)
        // [ms] needs at least [SUB] values; any beyond that are ignored.
        for (c in 0 until SUB) sub[i * SUB + c] = ms[c]
        hasSpec[i] = false  // a reused slot never serves an older tick's spectrum
    }

    /** Marks the tick as invalid: its sub-band values read as NaN. */
    fun putSubInvalid(tick: Long) {
        val i = idx(tick)
        for (c in 0 until SUB) sub[i * SUB + c] = Double.NaN
        hasSpec[i] = false  // a reused slot never serves an older tick's spectrum
    }

    // -- FFT stage --------------------------------------------------------------

    /** Copies the results of [t]'s last analysis into the tick's slot. */
    fun putSpectrum(tick: Long, t: TickSpectrum) {
        val i = idx(tick)
        // Values are copied, so a later analyze on the same [t] leaves this slot unchanged.
        for (k in TickSpectrum.TOB.indices) tob[i * TickSpectrum.TOB.size + k] = t.tob[k]
        centroid[i] = t.centroidHz
        hfPower[i] = t.hfPower
        midPower[i] = t.midPower
        flatness[i] = t.flatness
        prominence[i] = t.tonalProminenceDb
        lfPower[i] = t.lfPower
        totalPower[i] = t.totalPower
        // putSub/putSubInvalid clear this flag, so for a given tick they must run before
        // putSpectrum.
        hasSpec[i] = true
    }

    fun hasSpectrum(tick: Long): Boolean = hasSpec[idx(tick)]

    // -- reads ------------------------------------------------------------------

    /** Sub-band value [ch] of [tick] (NaN if the tick was invalid). */
    fun subAt(tick: Long, ch: Int): Double = sub[idx(tick) * SUB + ch]
    /**
     * subAt has no [hasSpec] guard; only the spectrum reads below return NaN without a spectrum.
     */
    fun tobAt(tick: Long, band: Int): Double =
        if (hasSpec[idx(tick)]) tob[idx(tick) * TickSpectrum.TOB.size + band] else Double.NaN
    fun centroidAt(tick: Long): Double = if (hasSpec[idx(tick)]) centroid[idx(tick)] else Double.NaN
    fun hfAt(tick: Long): Double = if (hasSpec[idx(tick)]) hfPower[idx(tick)] else Double.NaN
    fun midAt(tick: Long): Double = if (hasSpec[idx(tick)]) midPower[idx(tick)] else Double.NaN
    fun flatnessAt(tick: Long): Double = if (hasSpec[idx(tick)]) flatness[idx(tick)] else Double.NaN
    fun prominenceAt(tick: Long): Double = if (hasSpec[idx(tick)]) prominence[idx(tick)] else Double.NaN
    fun lfAt(tick: Long): Double = if (hasSpec[idx(tick)]) lfPower[idx(tick)] else Double.NaN
    fun totAt(tick: Long): Double = if (hasSpec[idx(tick)]) totalPower[idx(tick)] else Double.NaN

    companion object {
        const val SUB = 5
    }
}
