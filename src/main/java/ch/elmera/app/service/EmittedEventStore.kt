package ch.elmera.app.service

import ch.elmera.app.audio.AudioTap
import ch.elmera.app.container
import ch.elmera.dsp.NoiseEvent

/** Persists an emitted event and hands the new row id to the audio tap. */
internal suspend fun MeasurementService.storeEmittedEvent(
    event: NoiseEvent,
    listener: MeasurementService.EngineListener,
    tap: AudioTap,
    startSample: Long,
    endSample: Long,
) {
    val id = container.measurements.insert(event, listener.micKey)
    // The tap gets the row id, so the insert must finish before the tap is told.
    tap.onEventStored(id, event, startSample, endSample)
}
