package ch.elmera.app.upload

/**
 * Optional sound level attached to a report. The constructor rejects a
 * `seconds` value outside 1..[MAX_SECONDS] and NaN levels.
 */
data class ReportLevel(
    /** Maximum level, dB(A). */
    val lafMaxDb: Double,
    /** Equivalent continuous level, dB(A). */
    val laeqDb: Double,
    /** Measured duration in seconds. */
    val seconds: Int,
    /** Whether the level is calibrated. */
    val calibrated: Boolean,
) {
    /**
     * ReportJson relies on these throws and drops the level when one fires.
     */
    init {
        require(seconds in 1..MAX_SECONDS) { "seconds $seconds" }
        require(!lafMaxDb.isNaN() && !laeqDb.isNaN()) { "level NaN" }
    }

    companion object {
        const val MAX_SECONDS = 600
        const val MIN_DB = 0.0
        const val MAX_DB = 140.0

        /** Clamps into [MIN_DB]..[MAX_DB] and rounds to one decimal. */
        fun round1(v: Double): Double =
            (v.coerceIn(MIN_DB, MAX_DB) * 10.0).let {
                // For example, 72.46 becomes 724.6, rounds to 725 and gives 72.5. A value of 150.0
                // is clamped to 140.0 first.
                Math.round(it) / 10.0
            }
    }
}
