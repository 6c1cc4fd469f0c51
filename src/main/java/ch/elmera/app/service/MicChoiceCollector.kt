/*
 * Reacts to each microphone resolution: a new key triggers a full switch, while a new status for
 * the same key only updates the stored mic and, if running, the live status.
 */
package ch.elmera.app.service

import ch.elmera.app.audio.MicChoice
import ch.elmera.app.container
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class MicChoiceCollector(
    private val service: MeasurementService,
) : FlowCollector<MicChoice.Resolution> {
    override suspend fun emit(value: MicChoice.Resolution) {
        // Nothing to compare against until a microphone is in use.
        val current = service.mic ?: return
        if (value.key != current.key) {
            // The return after switching keeps the status check below from running against the
            // replaced mic.
            service.switchMicrophone(value, null)
            return
        }
        if (value.status != current.status) {
            service.mic = value
            service.container.live.update { state ->
                if (state.running) state.copy(micStatus = value.status) else state
            }
        }
    }
}
