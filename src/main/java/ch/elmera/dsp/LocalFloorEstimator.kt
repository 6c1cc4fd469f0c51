package ch.elmera.dsp

import kotlin.math.ceil

/**
 * Lokaler Hintergrund: P10 der LAF-Werte über die letzten [windowSeconds]
 * (Standard 30 s bei einem Takt von 0,125 s).
 */
class LocalFloorEstimator(
    val windowSeconds: Double = 30.0,
    val minHistorySeconds: Double = 5.0,
    val tickSeconds: Double = 0.125,
) {
    /**
     * With the defaults there are 240 slots. The minimum of one keeps the modulo in add valid.
     */
    private val capacity = Math.round(windowSeconds / tickSeconds).toInt().coerceAtLeast(1)
    private val ring = DoubleArray(capacity)
    private val scratch = DoubleArray(capacity)

    /** Mindest-Historie in Ticks. */
    private val minSamples =
        ceil(minOf(minHistorySeconds, windowSeconds) / tickSeconds - 1e-9).toInt()
            .coerceAtLeast(1)
    private var next = 0
    var size = 0
        private set

    /** NaN, solange zu wenig Historie vorliegt. */
    var value = Double.NaN
        private set

    /**
     * value stays NaN while size is below minSamples, which is 40 ticks with the defaults (5 s /
     * 0.125 s).
     */
    fun add(lafDb: Double) {
        ring[next] = lafDb
        next = (next + 1) % capacity
        if (size < capacity) size++
        value = if (size < minSamples) Double.NaN else l90()
    }

    private fun l90(): Double {
        // Only the first size slots hold values until the ring fills. Working on the copy leaves
        // ring in write order.
        System.arraycopy(ring, 0, scratch, 0, size)
        return QuickSelect.percentile(scratch, size, 10.0)
    }

    /**
     * ring is not zeroed, because size = 0 already hides the old values.
     */
    fun clear() {
        next = 0
        size = 0
        value = Double.NaN
    }
}
