package ch.elmera.app.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Bestätigungsabfrage vor dem Speichern einer Kalibrierung: zeigt den
 * Umrechnungswert und die Methode, bevor er übernommen wird.
 */
@Composable
fun SaveConfirmDialog(
    p: SaveConfirmation.Pending,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Back and outside taps also call onDismiss, the same as "Zurück", so nothing is saved unless
    // the confirm button is pressed.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text("Trotzdem übernehmen") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Zurück") } },
        title = { Text("Wirklich diese Umrechnung?") },
        text = { Text(CalibrationDeviation.confirmText(p.offsetDb, p.method)) },
    )
}
