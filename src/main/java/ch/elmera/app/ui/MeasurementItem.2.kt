package ch.elmera.app.ui

import ch.elmera.app.data.Measurement
import ch.elmera.dsp.MeasurementSummary

/** A measurement together with its summary. */
data class MeasurementItem(
    val measurement: Measurement,
    val summary: MeasurementSummary,
)
