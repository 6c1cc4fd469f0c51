package ch.elmera.dsp

/** Kennzahlen zur Dynamik einer Messung. */
object Dynamics {
    /** Ereignisse pro Stunde über [observedSeconds]; NaN = noch keine Messzeit. */
    fun eventsPerHour(count: Int, observedSeconds: Double): Double =
        if (observedSeconds > 0.0) count * 3600.0 / observedSeconds else Double.NaN

    /** Median der Minuten-Spannweite L10 − L90; NaN ohne Minuten. */
    fun medianSpread(minutes: List<MinuteRecord>): Double =
        median(minutes.map { it.l10Db - it.l90Db })

    /** Median der L90, das Grundrauschen ohne Spitzen; NaN ohne Minuten. */
    fun medianL90(minutes: List<MinuteRecord>): Double = median(minutes.map { it.l90Db })

    private fun median(values: List<Double>): Double {
        val v = values.filter { !it.isNaN() }.toDoubleArray()
        return QuickSelect.percentile(v, v.size, 50.0)
    }
}
