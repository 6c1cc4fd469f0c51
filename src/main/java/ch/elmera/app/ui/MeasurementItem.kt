/*
 * Draws the card shown while a calibration measurement runs. It reads progress, remaining seconds
 * and the current level from the shared CalUiState holder, and its stop button calls the view
 * model's cancel. It also defines a plain pairing of a stored measurement with its computed
 * summary.
 */
package ch.elmera.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import ch.elmera.app.data.Measurement
import ch.elmera.dsp.MeasurementSummary

/** Medición en curso: avance, valores y stop. */
internal class CalibrationProgressItem(
    private val state: State<CalUiState>,
    private val vm: CalibrationViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        SectionCard("Misst …") {
            Text(
                "App offen lassen, sonst bricht die Messung ab.",
                style = MaterialTheme.typography.bodySmall,
            )
            // The progress lambda reads state.value only when the indicator draws, so the bar
            // follows progress as it changes.
            LinearProgressIndicator(
                progress = { state.value.progress },
                modifier = Modifier.fillMaxWidth(),
            )
            StatRow("Noch", "${state.value.remainingSeconds} s")
            // Fmt.db formats currentDb, and the dB(A) unit is appended here.
            StatRow("Jetzt", "${Fmt.db(state.value.currentDb)} dB(A)")
            OutlinedButton(onClick = vm::cancel) { Text("Messung stoppen") }
        }
    }
}

/** A measurement together with its summary. */
data class MeasurementItem(
    val measurement: Measurement,
    val summary: MeasurementSummary,
)
