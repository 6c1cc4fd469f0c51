package ch.elmera.app.service

import android.util.Log
import ch.elmera.app.container
import ch.elmera.dsp.geo.LocationNoise

/** Opens a measurement-detail row; a null result means the write failed and no id was issued. */
internal suspend fun MeasurementService.startMeasurementRow(
    startedAt: Long,
    point: LocationNoise.Point?,
    unterwegs: Boolean,
): Long? =
    try {
        // The returned row id is what finishMeasurement later awaits to close this row.
        container.measurements.beginMeasurement(startedAt, point, unterwegs)
    } catch (e: Exception) {
        Log.w("MeasurementService", "measurement insert failed: ${e.javaClass.simpleName}")
        // Null tells finishMeasurement to skip closing, since no row exists.
        null
    }
