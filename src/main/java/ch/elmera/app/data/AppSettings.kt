package ch.elmera.app.data

/**
 * User-tunable app settings. Only the event-detection gate and the chart highlight are tunable;
 * the remaining values are fixed.
 */
data class AppSettings(
    // --- Automatic event detection from the SPL stream ---
    /** Minimum excess above local background (dB). */
    val eventExcessDb: Double = 6.5,
    /** Minimum dBFS level for an event. */
    val eventMinLevelDb: Double = 30.0,

    // --- Day charts ---
    /** Highlight band in the day charts (event-detection only, not the noise metric). */
    val chartHighlightCategory: String = "loud_vehicle",
) {
    // --- Noise measurement ---
    /** Classifier interval (s). */
    val classifierIntervalSeconds: Int
        get() = DEFAULT_INTERVAL_S

    /** Run the classifier. */
    val classifierEnabled: Boolean
        get() = true

    /** Normalise the classifier input. */
    val classifierNormalize: Boolean
        get() = true

    /** Local-floor window over the last W seconds. */
    val localFloorWindowSeconds: Int
        get() = 30

    /** Wind-event markers in the day charts. */
    val showWindEvents: Boolean
        get() = false

    // --- Wind detection ---
    /** Minimum wind flutter (dB). */
    val windFlutterMinDb: Double
        get() = 4.5

    /** Minimum low-frequency share for wind. */
    val windLfShareMin: Double
        get() = 0.93

    // --- Recording ---
    /** Acquire a partial wake lock while recording. */
    val wakeLock: Boolean
        get() = true

    /** Stop when the user swipes the app away. */
    val stopOnTaskRemoved: Boolean
        get() = false

    companion object {
        /**
         * Allowed range of eventExcessDb, 3 to 20 dB; the 6.5 default lies inside.
         */
        const val EVENT_EXCESS_MIN = 3.0
        const val EVENT_EXCESS_MAX = 20.0
        /**
         * Allowed range of eventMinLevelDb, 20 to 70 dBFS; the 30 default lies inside.
         */
        const val EVENT_MIN_LEVEL_MIN = 20.0
        const val EVENT_MIN_LEVEL_MAX = 70.0
    }
}
