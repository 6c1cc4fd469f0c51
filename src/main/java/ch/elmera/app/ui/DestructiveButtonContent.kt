/*
 * Returns a RowScope lambda for a Material 3 button's content slot, placing an optional icon
 * before the label.
 */
package ch.elmera.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Inhalt des Knopfs für endgültiges Löschen: optional ein Symbol, dann der Text.
 */
internal fun DestructiveButtonContent(
    icon: ImageVector?,
    text: String,
): @Composable RowScope.() -> Unit = {
    if (icon != null) {
        // No content description is set, since the text that follows already names the button.
        Icon(icon, contentDescription = null, modifier = Modifier.size(ButtonDefaults.IconSize))
        // Added only with an icon, so text-only buttons get no leading gap.
        Spacer(Modifier.width(ButtonDefaults.IconSpacing))
    }
    Text(text)
}
