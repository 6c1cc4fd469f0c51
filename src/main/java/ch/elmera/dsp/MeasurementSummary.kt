package ch.elmera.dsp

/**
 * Zusammenfassung einer Messung.
 *
 * [coverage] (0..1) zeigt, wie vollständig die Messung über die Spanne war.
 */
data class MeasurementSummary(
    val span: MeasurementSpan,
    val measuredSeconds: Double,
    val laeqDb: Double,
    val eventCount: Int,
    val strongEventCount: Int,
    val categoryShares: Map<String, Double>,
    val eventsByCategory: Map<String, Int>,
    val loudestEvent: NoiseEvent?,
    val allCalibrated: Boolean,
    /** Ausgeschlossene Minuten. */
    val excludedMinutes: Int = 0,
    /** Ereignisse pro Stunde; NaN, wenn nicht angegeben. */
    val eventsPerHour: Double = Double.NaN,
    /** Dynamik in dB; NaN, wenn nicht angegeben. */
    val dynamicsDb: Double = Double.NaN,
    /** Mindestens eine Nachkalibrierung während der Messung. */
    val anyRecalibrated: Boolean = false,
    /** Brummpegel in dB; NaN, wenn nicht angegeben. */
    val humDb: Double = Double.NaN,
    /** Anzahl Wind-Ereignisse. */
    val windEventCount: Int = 0,
    /** Grenzwert für [humDb]; null = kein Grenzwert. */
    val humLimitDb: Double? = null,
) {
    /**
     * Start and end are read from [span] on every access rather than stored, so they cannot drift
     * from the span that [coverage] divides by.
     */
    val startMs: Long get() = span.startMs
    /**
     * Like [startMs], this reads from [span]. [coverage] uses span.durationMs, not this value
     * minus [startMs].
     */
    val endMs: Long get() = span.endMs

    /** Anteil der gemessenen Sekunden an der Spanne (0..1). */
    val coverage: Double
        get() = if (span.durationMs > 0)
            (measuredSeconds * 1000.0 / span.durationMs).coerceIn(0.0, 1.0)
        else 0.0
}
