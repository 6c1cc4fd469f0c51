package ch.elmera.dsp

import ch.elmera.dsp.classify.LabelScore

/**
 * Ein Lärmereignis: der Pegel stieg mindestens um den eingestellten Überschuss über den lokalen
 * Hintergrund. Pegel in dB(A) inklusive Kalibrier-Offset.
 */
data class NoiseEvent(
    val startEpochMs: Long,
    val startIso: String,
    val durationSeconds: Double,
    val lafMaxDb: Double,
    val selDb: Double,
    val backgroundDb: Double,
    val thresholdDb: Double,
    val dominantCategory: String? = null,
    val dominantScore: Double = 0.0,
    val topLabels: List<LabelScore> = emptyList(),
    val classifierFrames: Int = 0,
    val calibrationId: Long? = null,
    val audioSource: String,
    val calibrated: Boolean,
    val minLevelDb: Double? = null,
    /** Die ersten Pegel vor einer Neukalibrierung; null, solange nie neu kalibriert wurde. */
    val origLevels: EventLevels? = null,
    val recalibratedFromId: String? = null,
    val recalibrationOffsetDb: Double? = null,
    val features: EventFeatures? = null,
    val wind: Boolean = features?.wind ?: false,
) {
    val levels: EventLevels get() = EventLevels(lafMaxDb, selDb, backgroundDb)

    /** Inklusive: ein Ereignis genau auf der Schwelle zählt. */
    fun reachesFloor(floorDb: Double): Boolean = lafMaxDb >= floorDb
}
