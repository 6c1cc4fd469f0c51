package ch.elmera.app.ui

/**
 * Sichtbare Bereiche der Navigation. Karte nur, wenn Upload und Karte
 * verfügbar sind; Teilen nur mit Upload.
 */
internal fun appScreens(uploadAvailable: Boolean, mapAvailable: Boolean): List<Screen> =
    buildList {
        // Insertion order is the tab order. Map needs upload as well, so mapAvailable alone adds
        // nothing.
        add(Screen.MEASURE)
        add(Screen.MEASUREMENTS)
        if (uploadAvailable && mapAvailable) add(Screen.MAP)
        if (uploadAvailable) add(Screen.SHARE)
        add(Screen.SETTINGS)
    }

internal fun screenLabel(s: Screen) = when (s) {
    Screen.MEASURE -> "Messen"
    Screen.MEASUREMENTS -> "Messungen"
    Screen.MAP -> "Karte"
    Screen.SHARE -> "Teilen"
    Screen.SETTINGS -> "Einstellungen"
}
