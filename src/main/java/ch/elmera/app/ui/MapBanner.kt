/*
 * Holds one map banner: its text, share action and status icon.
 */
package ch.elmera.app.ui

data class MapBanner(
    val text: String,
    val action: ShareAction,
    val icon: StatusIcon,
)
