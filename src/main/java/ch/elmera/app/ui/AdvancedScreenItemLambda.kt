/*
 * Renders the header of the advanced screen: a back button, a title pulled up under it, and a hint
 * while a measurement runs. The hint depends on the live state read during composition.
 */
package ch.elmera.app.ui

import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ch.elmera.app.service.LiveState

internal class AdvancedScreenItemLambda(
    private val onBack: () -> Unit,
    private val live: State<LiveState>,
) {
    // Header item: back button, title and a hint while a measurement is running.
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The button runs the callback as given; nothing here checks whether a measurement is
        // running.
        TextButton(
            onClick = onBack,
            modifier = Modifier.padding(start = 4.dp, top = 8.dp),
            contentPadding = ButtonDefaults.TextButtonWithIconContentPadding,
        ) {
            // The icon has no description because the text beside it already labels the button.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            Text("Zurück")
        }
        // The negative offset moves the title up 12dp visually without shrinking the space its
        // layout takes.
        ScreenTitle("Erweitert", Modifier.offset(y = (-12).dp))
        // Reading the State here makes the hint appear or vanish on recomposition whenever the
        // running flag flips.
        if (live.value.running) {
            Text(
                "Gilt ab der nächsten Messung.",
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
