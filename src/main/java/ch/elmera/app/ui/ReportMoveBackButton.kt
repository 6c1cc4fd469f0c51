/*
 * Shows a compact text link that hands the tap straight to the caller's move-back callback.
 */
package ch.elmera.app.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * "Zurückversetzen" inline link beside the status line; runs [onMoveBack] when tapped.
 */
@Composable
internal fun ReportMoveBackButton(onMoveBack: () -> Unit) {
    // Only horizontal padding is set, so the button adds no vertical padding beside the status
    // line.
    TextButton(onClick = onMoveBack, contentPadding = PaddingValues(horizontal = 8.dp)) {
        Text("Zurückversetzen")
    }
}
