package ch.elmera.dsp

/**
 * Eine gemessene Minute. Pegel in dB(A) inklusive Kalibrier-Offset; NaN, wenn kein gültiger
 * Takt vorlag. [categoryShares]: Anteil der Klassifikator-Fenster je Kategorie.
 */
data class MinuteRecord(
    val startEpochMs: Long,
    val startIso: String,
    val durationSeconds: Double,
    val laeqDb: Double,
    val lafMaxDb: Double,
    val lafMinDb: Double,
    val l1Db: Double,
    val l10Db: Double,
    val l50Db: Double,
    val l90Db: Double,
    val eventCount: Int = 0,
    val dominantCategory: String? = null,
    val categoryShares: Map<String, Double> = emptyMap(),
    val classifierFrames: Int = 0,
    val calibrationId: Long? = null,
    val calibrationOffsetDb: Double,
    val audioSource: String,
    val calibrated: Boolean,
    val validSeconds: Double,
    val coverage: Double,
    val clockCorrections: Int = 0,
    /** Die ersten Pegel vor einer Neukalibrierung; null, solange nie neu kalibriert wurde. */
    val origLevels: MinuteLevels? = null,
    val recalibratedFromId: String? = null,
    val recalibrationOffsetDb: Double? = null,
    val localFloorDb: Double = Double.NaN,
    val windEventCount: Int = 0,
) {
    val recalibrated: Boolean get() = recalibratedFromId != null

    val levels: MinuteLevels get() = MinuteLevels(laeqDb, lafMaxDb, lafMinDb, l1Db, l10Db, l50Db, l90Db)
}
