/*
 * Builds a start button's row content from a LiveState. When not starting it shows a play icon, a
 * gap and START_BUTTON; while starting it drops both and shows STARTING_BUTTON. The result is a
 * RowScope lambda, so it must run inside a Row-based slot.
 */
package ch.elmera.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ch.elmera.app.service.LiveState

// Content of the start button; the play icon is hidden while the measurement is starting.
private fun measureScreenStartContent(
    live: LiveState,
): @Composable RowScope.() -> Unit = {
        if (!live.starting) {
            // The icon is sized to ButtonDefaults.IconSize, and its null description keeps
            // accessibility services on the text label.
            Icon(
                imageVector = Icons.Filled.PlayArrow,
                contentDescription = null,
                modifier = Modifier.size(ButtonDefaults.IconSize),
            )
            // The gap sits inside the condition, so the starting label has no leading space.
            Spacer(Modifier.width(ButtonDefaults.IconSpacing))
        }
        Text(
            if (live.starting) STARTING_BUTTON else START_BUTTON,
            style = stackButtonLabel(),
        )
}
