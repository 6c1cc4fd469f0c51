/*
 * Writes a completed minute record to the measurements store, tagged with the listener's mic key.
 */
package ch.elmera.app.service

import ch.elmera.app.container
import ch.elmera.dsp.MinuteRecord

/** Persists a completed minute record. */
internal suspend fun MeasurementService.storeMinute(
    record: MinuteRecord,
    listener: MeasurementService.EngineListener,
) {
    container.measurements.insert(record, listener.micKey)
}
