package ch.elmera.dsp

/**
 * Pegel einer Minute.
 */
data class MinuteLevels(
    val laeqDb: Double,
    val lafMaxDb: Double,
    val lafMinDb: Double,
    val l1Db: Double,
    val l10Db: Double,
    val l50Db: Double,
    val l90Db: Double,
) {
    /** Alle Pegel um [deltaDb] verschoben. */
    fun shifted(deltaDb: Double): MinuteLevels =
        copy(
            laeqDb = laeqDb + deltaDb,
            lafMaxDb = lafMaxDb + deltaDb,
            lafMinDb = lafMinDb + deltaDb,
            l1Db = l1Db + deltaDb,
            l10Db = l10Db + deltaDb,
            l50Db = l50Db + deltaDb,
            l90Db = l90Db + deltaDb,
        )
}
