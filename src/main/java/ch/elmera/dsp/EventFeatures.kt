/*
 * Groups the numeric measurements of one event with a wind flag and a shape label into one
 * immutable record.
 */
package ch.elmera.dsp

import ch.elmera.dsp.classify.EventHeadResult

/**
 * Data-class equality compares every field, head included.
 */
data class EventFeatures(
    val localFloorDb: Double,
    val excessDb: Double,
    val riseS: Double,
    val decayS: Double,
    val jaggedness: Double,
    val midBandRiseDb: Double,
    val lfShare: Double,
    val lfFlutterDb: Double,
    val wind: Boolean,
    val shape: String,
    /** Optional head prediction; null unless supplied. */
    val head: EventHeadResult? = null,
)
