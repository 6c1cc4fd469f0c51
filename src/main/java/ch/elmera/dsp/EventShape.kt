package ch.elmera.dsp

/**
 * Ereignisform: kurzer Impuls, langer Dauerschall, unruhiges Geräusch oder glatter Buckel.
 *
 * Abgeleitet aus Dauer, Anstiegsflanke t10→t90 sowie "Jaggedness" (Anteil schneller
 * Hüllkurven-Ripple über der glatten Envelope).
 */
object EventShape {
    /** Kurzer Impuls. */
    const val IMPULSE = "impulse"

    /** Unruhiges, wechselndes Geräusch. */
    const val JAGGED = "jagged"

    /** Glatter Buckel (alle übrigen Formen). */
    const val HUMP = "hump"

    /** Langer Dauerschall. */
    const val LONG = "long"

    // Schwellen
    const val IMPULSE_MAX_DURATION_S = 2.0
    const val IMPULSE_MAX_RISE_S = 0.35
    const val JAGGED_MIN = 0.3
    const val LONG_MIN_S = 30.0

    /**
     * [durationS] Event-Länge, [riseS] t10→t90, [jaggedness] in [0, 1].
     * Priorität: lang → impulsiv → unruhig → sonst Buckel.
     */
    fun classify(
        durationS: Double,
        riseS: Double,
        jaggedness: Double,
    ): String =
        when {
            // Length is checked first, so a 40 s event with a steep rise is still LONG.
            durationS >= LONG_MIN_S -> LONG
            // Both limits must hold and are strict on the rise: a 0.35 s rise or a 3 s duration is
            // not an impulse.
            riseS < IMPULSE_MAX_RISE_S && durationS <= IMPULSE_MAX_DURATION_S -> IMPULSE
            jaggedness >= JAGGED_MIN -> JAGGED
            else -> HUMP
        }

    /**
     * Unknown ids are returned unchanged and null gives a dash.
     */
    fun nameDe(id: String?): String =
        when (id) {
            IMPULSE -> "Impuls"
            JAGGED -> "zackig"
            LONG -> "lang"
            HUMP -> "Buckel"
            null -> "–"
            else -> id
        }
}
