/*
 * Rebuilds minute and event rows for a calibration target by mapping each entity to its domain
 * form, recalibrating that, mapping it back, and then copying the original id and mic onto the
 * result.
 */
package ch.elmera.app.data

import ch.elmera.dsp.Acoustics
import ch.elmera.dsp.calibration.Recalibration

/**
 * Applies a calibration change to stored rows, keeping each row's id and mic.
 */
object RecalibrationMapping {
    fun minute(
        e: MinuteEntity,
        target: Recalibration.Target
    ): MinuteEntity =
        Mappers
            .toEntity(Recalibration.recalibrate(Mappers.toRecord(e), target))
            .copy(id = e.id, mic = e.mic)

    fun event(
        e: EventEntity,
        offsets: Map<Long, Double>,
        target: Recalibration.Target
    ): EventEntity {
        // An event with no calibration id, or with an id missing from offsets, is recalibrated
        // from the default offset.
        val offset =
            e.calibrationId?.let { offsets[it] } ?: Acoustics.DEFAULT_CALIBRATION_OFFSET_DB
        return Mappers
            .toEntity(Recalibration.recalibrate(Mappers.toEvent(e), offset, target))
            .copy(id = e.id, mic = e.mic)
    }
}
