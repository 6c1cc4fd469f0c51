/*
 * Picks a dark or light Material 3 colour scheme from the system setting and wraps content in
 * MaterialTheme with it. Only primary, secondary and tertiary are set; the other roles keep the
 * library defaults.
 */
package ch.elmera.chart

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Teal = Color(0xFF00695C)

/** The app's Material 3 theme; it follows the system's dark mode. */
@Composable
fun ElmeRaTheme(content: @Composable () -> Unit) {
    // The check is re-read on recomposition, so a dark-mode switch swaps the scheme.
    val colors = if (isSystemInDarkTheme()) {
        darkColorScheme(primary = Color(0xFF4DB6AC), secondary = Color(0xFFFFB74D), tertiary = Color(0xFF90CAF9))
    } else {
        lightColorScheme(primary = Teal, secondary = Color(0xFFE65100), tertiary = Color(0xFF1565C0))
    }
    MaterialTheme(colorScheme = colors, content = content)
}
