/*
 * Shows the stored calibrations with date, method, offset and optional note, followed by export
 * and reset buttons. Export launches a coroutine on the given scope; reset calls the view model
 * directly.
 */
package ch.elmera.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import ch.elmera.app.data.CalibrationEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class HistoryRowLambda(
    private val scope: CoroutineScope,
    private val context: Context,
    private val vm: CalibrationViewModel,
    private val busy: Boolean,
    private val history: State<List<CalibrationEntity>>,
) {
    @Composable
    operator fun invoke() {
        // Each stored calibration, newest first, above the buttons.
        for (c in history.value) {
            // Each entry is one line of three parts joined by middle dots, each formatted by a
            // helper.
            Text(
                "${Fmt.dateTime(c.createdEpochMs)} · ${CalibrationDeviation.methodName(c.method)} · ${CalibrationDeviation.historyPart(c.offsetDb)}",
                style = MaterialTheme.typography.bodyMedium,
            )
            // An empty note adds no helper line, so entries without notes stay single-line.
            if (c.notes.isNotEmpty()) HelperText(c.notes)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The action object fits launch's block type directly. The button is never disabled,
            // even while busy or when the history is empty.
            OutlinedButton(onClick = { scope.launch(block = ExportHistoryAction(context, vm)) }) {
                Text(EXPORT_LABEL)
            }
            // Reset is disabled while busy, unlike export.
            TextButton(onClick = { vm.resetToDefault() }, enabled = !busy) {
                Text("Zurücksetzen")
            }
        }
        // The empty-history message appears below the buttons, not in place of them.
        if (history.value.isEmpty()) {
            Text("Noch keine Kalibrierungen.", style = MaterialTheme.typography.bodySmall)
        }
    }
}
