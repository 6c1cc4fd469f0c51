package ch.elmera.app.service

import ch.elmera.app.container
import kotlinx.coroutines.Deferred

/**
 * Closes the row the start opened, but only if one was; a failed start left no row id.
 */
internal suspend fun MeasurementService.finishMeasurement(
    row: Deferred<Long?>,
    endAt: Long,
) {
    // This suspends until the start write settles; a null id skips the close.
    row.await()?.let { container.measurements.endMeasurement(it, endAt) }
    // The finished measurement's minutes count towards the noise floor.
    container.noiseFloor.refresh()
}
