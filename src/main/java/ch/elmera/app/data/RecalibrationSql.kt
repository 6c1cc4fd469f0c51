package ch.elmera.app.data

/**
 * The shared calibration-change rewrite scope: rows of the given source and
 * mic that do not already carry the changed calibration's id (rows without a
 * calibration included).
 */
object RecalibrationSql {
    /**
     * The explicit NULL check is needed because in SQL `NULL != x` is never true.
     */
    const val SCOPE =
        "audioSource = :source AND mic = :mic AND " +
            "(calibrationId IS NULL OR calibrationId != :calibrationId)"
}
