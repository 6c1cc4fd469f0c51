package ch.elmera.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The map as a second main tab, showing the map website in a WebView.
 */
object MapTab {
    const val AVAILABLE = true

    @Composable
    fun Content(
        modifier: Modifier = Modifier,
        enabled: Boolean = true,
        onNavigate: (Screen) -> Unit = {},
    ) {
        // Read once, here, and handed down to the map screen.
        val isDark = isSystemInDarkTheme()

        // isSystemInDarkTheme is read during composition. A theme change that recomposes this
        // passes the new isDark to MapScreen.
        MapScreen(
            modifier = modifier,
            enabled = enabled,
            onNavigate = onNavigate,
            isDark = isDark,
        )
    }
}
