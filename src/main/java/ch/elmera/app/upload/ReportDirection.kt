package ch.elmera.app.upload

/**
 * Where a report's sound came from: a compass bearing, whether it refers to
 * true or magnetic north, and how accurate the sensor reported itself to be.
 */
data class ReportDirection(
    /** 0–359 °, rounded. */
    val bearingDeg: Int,
    val north: North,
    val accuracy: Accuracy,
) {
    init {
        require(bearingDeg in 0..359) { "bearing $bearingDeg" }
    }

    /** "Richtung Nordwest", as the report card shows it. */
    val label: String get() = "Richtung " + COMPASS_8[Math.floorMod(Math.round(bearingDeg / 45.0).toInt(), COMPASS_8.size)]

    enum class Accuracy(val id: String) {
        HIGH("high"), MEDIUM("medium"), LOW("low"), UNRELIABLE("unreliable");

        companion object {
            /** `SensorManager.SENSOR_STATUS_*`: 0 unreliable … 3 high. */
            fun ofSensorStatus(status: Int): Accuracy = when {
                // Statuses above 3 also count as HIGH. Negative ones fall through to UNRELIABLE.
                status >= 3 -> HIGH
                status == 2 -> MEDIUM
                status == 1 -> LOW
                else -> UNRELIABLE
            }

            /**
             * A null or unrecognised id gives null.
             */
            fun fromId(id: String?): Accuracy? = entries.firstOrNull { it.id == id }
        }
    }

    enum class North(val id: String) {
        /** Magnetic north corrected by the location's declination. */
        TRUE("true"),

        /** Uncorrected — used when no declination was available. */
        MAGNETIC("magnetic"),
    }

    companion object {
        /**
         * Clockwise from north in 45° steps. label divides by 45 and rounds: 338° gives 7.51,
         * rounds to 8 and wraps to "Nord".
         */
        private val COMPASS_8 = listOf(
            "Nord", "Nordost", "Ost", "Südost", "Süd", "Südwest", "West", "Nordwest",
        )

        /** Degrees into the half-open range `0 until 360`. */
        fun normalize(deg: Double): Double = ((deg % 360) + 360) % 360

        /**
         * normalize can give 359.7, which rounds to 360. floorMod folds it to 0 so the init check
         * passes. For example, -0.3° gives 0.
         */
        fun roundDeg(deg: Double): Int = Math.floorMod(Math.round(normalize(deg)).toInt(), 360)

        /**
         * A direction from a magnetic bearing and, when available, the
         * declination, or null when the bearing is not finite. A non-finite
         * declination is ignored.
         */
        fun of(magneticDeg: Double, declinationDeg: Double?, sensorStatus: Int): ReportDirection? {
            // Returning null here keeps a NaN or infinite bearing away from the range check in
            // init.
            if (magneticDeg.isNaN() || magneticDeg.isInfinite()) return null
            val decl = declinationDeg?.takeIf { !it.isNaN() && !it.isInfinite() }
            return ReportDirection(
                bearingDeg = roundDeg(magneticDeg + (decl ?: 0.0)),
                north = if (decl != null) North.TRUE else North.MAGNETIC,
                accuracy = Accuracy.ofSensorStatus(sensorStatus),
            )
        }
    }
}
