package ch.elmera.dsp.calibration

/**
 * Ergebnis eines Kalibrier-Assistenten: der neue Offset aus dem gemessenen Rohpegel (dBFS) und
 * dem Referenzpegel, mit Streuung, Dauer und, beim Kalibrator, der Tonfrequenz und Tonalität.
 */
data class CalibrationResult(
    val offsetDb: Double,
    val measuredRawDb: Double,
    val referenceDb: Double,
    val stdDevDb: Double,
    val durationSeconds: Double,
    val toneFrequencyHz: Double? = null,
    val tonality: Double? = null,
    val warnings: List<String> = emptyList(),
)
