package ch.elmera.app.data

/**
 * The shared "valid noise-floor candidate" predicate and the raw-L90
 * expression, so the count and the rank read always use the same population.
 *
 *  - [VALID] — minutes of the given source from the built-in mic with
 *    `coverage >= 0.5` that carry both LAeq and L90.
 *  - [COUNT] — the number of candidate minutes.
 *  - [RAW_L90] — the L90 with the calibration offset removed.
 *  - [RAW_L90_AT] — the raw L90 at rank `:offset` in ascending order.
 */
object NoiseFloorSql {
    const val VALID =
        "audioSource = :source AND mic = 'builtin' AND coverage >= 0.5 " +
            "AND laeqDb IS NOT NULL AND l90Db IS NOT NULL"

    const val COUNT = "SELECT COUNT(*) FROM minutes WHERE $VALID"

    /**
     * Removing each row's stored offset puts rows from different calibrations on one scale for
     * ranking.
     */
    const val RAW_L90 = "(l90Db - calibrationOffsetDb)"

    /**
     * OFFSET is zero-based. When the offset is at or past the row count, no row comes back.
     */
    const val RAW_L90_AT = "SELECT $RAW_L90 FROM minutes WHERE $VALID " +
        "ORDER BY $RAW_L90 ASC LIMIT 1 OFFSET :offset"
}
