package ch.elmera.dsp

/**
 * shifted keeps gaps between levels: shifted(2.0) maps 60, 70, 40 to 62, 72, 42.
 */
data class EventLevels(
    val lafMaxDb: Double,
    val selDb: Double,
    val backgroundDb: Double,
) {
    /** Returns a copy with every level offset by [deltaDb]. */
    fun shifted(deltaDb: Double) = EventLevels(
        lafMaxDb + deltaDb, selDb + deltaDb, backgroundDb + deltaDb)
}
