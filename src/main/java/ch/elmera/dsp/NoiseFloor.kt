package ch.elmera.dsp

/**
 * Noise-floor ("quiet baseline") engine.
 *
 * The floor is estimated from raw L90 values, i.e. with the calibration offset
 * removed, so the calibration's level does not enter the estimate. The raw pool
 * is split per `audioSource`, and each source's floor is estimated
 * independently. The active offset is only added back when the floor is turned
 * into a [Limit].
 *
 * Pure given a list of minute rows; the scheduler only supplies the rows.
 */
object NoiseFloor {
    /** Quiet-window percentile: the 2nd (~P2). */
    const val PERCENTILE = 2
    /** Minimum number of valid minutes needed before a floor is estimated. */
    const val MIN_MINUTES = 60
    /** "At the floor" margin in dB. */
    const val MARGIN_DB = 3.0

    /**
     * minutes is the number of raw values the floor was taken from.
     */
    data class Estimate(val audioSource: String, val floorRawDb: Double, val minutes: Int)

    /**
     * The ACTIVE floor for one audio source:
     *   floor = floorRawDb + activeOffsetDb
     *   limit = floor + MARGIN_DB
     */
    data class Limit(val estimate: Estimate, val activeOffsetDb: Double) {
        val audioSource: String get() = estimate.audioSource
        val floorRawDb: Double get() = estimate.floorRawDb
        /**
         * The offset enters only here, so a new calibration moves the floor without re-estimating
         * from raw values.
         */
        val floorDb: Double get() = floorRawDb + activeOffsetDb
        val limitDb: Double get() = floorDb + MARGIN_DB

        /** Is this RAW L90 at the floor (within the margin) for this source? */
        fun atFloorRaw(rawDb: Double, source: String): Boolean =
            source == audioSource && !rawDb.isNaN() &&
                rawDb <= floorRawDb + MARGIN_DB

        /** Is this minute at the floor for this source? */
        fun atFloor(m: MinuteRecord): Boolean =
            isValid(m) && atFloorRaw(rawL90(m), m.audioSource)

        /** Are AT LEAST HALF the valid minutes at the floor? */
        fun mostlyAtFloor(minutes: List<MinuteRecord>): Boolean {
            val usable = minutes.filter { isValid(it) }
            // With no valid minutes the answer is false, not a vacuous true.
            if (usable.isEmpty()) return false
            val hits = usable.count { atFloorRaw(rawL90(it), it.audioSource) }
            // Integer form of "at least half", so exactly half counts: 3 of 6 minutes gives 6 >=
            // 6, true.
            return hits * 2 >= usable.size
        }
    }

    /**
     * A completed minute joins the floor pool only when its coverage is decent
     * and its L90 is computed (an all-NaN placeholder minute is excluded).
     */
    fun isValid(m: MinuteRecord): Boolean =
        m.coverage >= 0.5 && !m.laeqDb.isNaN() && !m.l90Db.isNaN()

    /** The raw (calibration-independent) L90 stored for a minute. */
    fun rawL90(m: MinuteRecord): Double = m.l90Db - m.calibrationOffsetDb

    /**
     * The 0-based index of the P-th percentile value in an ascending sort, i.e.
     * the ⌈P·N/100⌉-th smallest raw L90 (the quietest valid minutes but not an
     * outlier). Pure integer math — verifiable by hand.
     *   P2, N=100 → index 1 (2nd smallest = 2nd percentile).
     *   P2, N=250 → index 4 (5th smallest).  P2, N=60 → index 1.  P2, N=230 → index 4.
     */
    fun rankIndex(n: Int): Int {
        require(n > 0)
        // Integer ceiling of P·N/100. For N=60, (2·60+99)/100 = 2, so index 1. For N=250,
        // (500+99)/100 = 5, so index 4.
        val rank = (PERCENTILE * n + 99) / 100   // ⌈P·N/100⌉ without floating point
        // Keeps the index inside the array even if PERCENTILE is 0 (rank 0) or over 100.
        return (rank - 1).coerceIn(0, n - 1)
    }

    /**
     * One audio source's floor estimate from raw L90 values, or null with fewer
     * than [MIN_MINUTES] values.
     */
    fun estimateFromRaw(audioSource: String, rawL90: DoubleArray): Estimate? {
        if (rawL90.size < MIN_MINUTES) return null
        // Sorts a copy so the caller's array keeps its order.
        val sorted = rawL90.copyOf().also { it.sort() }   // ascending
        return Estimate(audioSource, sorted[rankIndex(sorted.size)], sorted.size)
    }

    /**
     * One audio source's floor estimate from a list of minute rows: keeps the
     * valid minutes of [audioSource], takes their raw L90, and applies the
     * percentile + minimum-count gate. Null when the source has < [MIN_MINUTES]
     * valid minutes.
     */
    fun estimate(audioSource: String, minutes: List<MinuteRecord>): Estimate? {
        // Other sources' minutes never enter this pool, even when valid.
        val raw = minutes.filter { it.audioSource == audioSource && isValid(it) }
            .map { rawL90(it) }
            .toDoubleArray()
        return estimateFromRaw(audioSource, raw)
    }
}
