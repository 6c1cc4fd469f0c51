/*
 * Composable function object for a dismissible message row.
 */
package ch.elmera.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Meldungszeile mit Button, der die Meldung verwirft. */
internal class MessageContent(
    private val msg: String,
    private val vm: CalibrationViewModel,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(msg, style = MaterialTheme.typography.bodyMedium)
        // The bound reference is remembered per view model, so the button receives the same lambda
        // on every recomposition.
        val onClick = remember(vm) { vm::clearMessage }
        TextButton(onClick = onClick) { Text("Schliessen") }
    }
}
