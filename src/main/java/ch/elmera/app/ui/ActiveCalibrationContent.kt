/*
 * Renders the body of the calibration card as a composable function object. It reads the active
 * calibration, noise limit, microphone resolution and live recording state only through State
 * holders, so each `.value` read inside `invoke` makes this content recompose when that holder
 * changes. The output is the calibration line, or the not-calibrated text when no entity exists,
 * then an optional noise-floor line, then rows for device, audio source and microphone.
 */
package ch.elmera.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ch.elmera.app.audio.AudioSourceSelector
import ch.elmera.app.audio.MicChoice
import ch.elmera.app.data.CalibrationEntity
import ch.elmera.app.service.LiveState
import ch.elmera.dsp.NoiseFloor

/** Inhalt der Kalibrierungs-Karte: aktive Kalibrierung, Rauschgrenze, Gerät, Audioquelle und Mikrofon. */
internal class ActiveCalibrationContent(
    private val vm: CalibrationViewModel,
    private val active: State<CalibrationEntity?>,
    private val noiseFloor: State<NoiseFloor.Limit?>,
    private val mic: State<MicChoice.Resolution>,
    private val live: State<LiveState>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val entity = active.value
        Text(
            entity?.let {
                CalibrationDeviation.activeLine(
                    it.isCalibrated, it.createdEpochMs, it.method, it.offsetDb,
                )
            } ?: CalibrationDeviation.NOT_CALIBRATED,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The noise-floor line appears only when the stored limit was measured with the view
        // model's current audio source and the resolved microphone is built-in; in every other
        // case, including a null limit, nothing is drawn.
        noiseFloor.value
            ?.takeIf { it.audioSource == vm.source && mic.value.builtIn }
            ?.let {
                Text(floorLine(it), style = MaterialTheme.typography.bodyMedium)
            }
        StatRow("Gerät", vm.deviceModel)
        StatRow("Audioquelle", AudioSourceSelector.labelDe(vm.source))
        // While recording runs but no live mic status exists yet, the elvis operator falls back to
        // the resolved status, so the row is never empty.
        StatRow(
            "Mikrofon",
            CalibrationTexts.microphoneLine(
                // Live ermittelte Mikrofon-Zeile bevorzugen, aber nur,
                // solange die Aufnahme läuft.
                if (!live.value.running) mic.value.status
                else live.value.micStatus ?: mic.value.status,
            ),
        )
    }
}
