/*
 * Shows the UI for a recalibration: a confirmation dialog that states how many minutes are
 * affected, and a status area that follows Recalibrator.State. The dialog only reports the user's
 * choice through onConfirm and onDismiss. The status composable renders the state passed in and
 * reports acknowledgement through onAcknowledge.
 */
package ch.elmera.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ch.elmera.app.data.Recalibrator

/**
 * Bestaetigungsdialog mit Umfangs-Meldung: Die Zahl der betroffenen Minuten steht in der Frage.
 */
@Composable
fun RecalibrationDialog(minutes: Int, measuring: Boolean, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Tapping outside the dialog and the cancel button both call the same onDismiss, so the caller
    // handles a single dismiss path.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            // Waehrend einer Messung nicht anbietbar.
            TextButton(onClick = onConfirm, enabled = !measuring) {
                Text(text = "Anpassen")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(text = "Abbrechen")
            }
        },
        title = { Text(text = "Kalibrierung anpassen") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(text = CalibrationTexts.recalScope(minutes))
                // While measuring is true, the confirm button is disabled and this hint tells the
                // user why.
                if (measuring) {
                    Text(
                        text = "Zuerst die Messung stoppen.",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )
}

/**
 * Fortschritt und Ergebnis der laufenden Anpassung.
 */
@Composable
fun RecalibrationStatus(state: Recalibrator.State, onAcknowledge: () -> Unit) {
    when (state) {
        // Idle emits no composable, so the status area takes no space.
        Recalibrator.State.Idle -> Unit

        is Recalibrator.State.Running -> Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // A total of 0 shows only the ellipsis text; otherwise done and total are appended,
            // for example done 3 and total 10 gives "Wird angepasst … 3 von 10".
            Text(
                text = if (state.total == 0) "Wird angepasst \u2026"
                else "Wird angepasst \u2026 " + state.done + " von " + state.total,
                style = MaterialTheme.typography.bodySmall,
            )
            // Ohne bekannte Gesamtzahl unbestimmter Fortschritt
            if (state.total == 0) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            } else {
                // Progress is passed as a lambda that reads state.fraction, so the bar follows the
                // fraction of this Running state.
                LinearProgressIndicator(
                    progress = { state.fraction },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        is Recalibrator.State.Done -> Column {
            Text(
                text = CalibrationTexts.recalDone(state.minutes),
                style = MaterialTheme.typography.bodySmall,
            )
            // Done and Failed both use onAcknowledge for their OK button, so the caller handles
            // the two outcomes through the same callback.
            TextButton(onClick = onAcknowledge) {
                Text(text = "OK")
            }
        }

        is Recalibrator.State.Failed -> Column {
            // state.message is appended after the fixed text, which says nothing was changed.
            Text(
                text = "Anpassen fehlgeschlagen, nichts ge\u00e4ndert: " + state.message,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
            TextButton(onClick = onAcknowledge) {
                Text(text = "OK")
            }
        }
    }
}
