/*
 * Bundles the Compose colors for a banner's container, content and icon.
 */
package ch.elmera.app.ui

import androidx.compose.ui.graphics.Color

internal data class BannerColors(
    val container: Color,
    val content: Color,
    val icon: Color,
)
