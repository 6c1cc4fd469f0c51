/*
 * Holds the documentation URLs that the help tab links to.
 */
package ch.elmera.app.ui

/** Docs-URLs für den Hilfe-Tab. */
object Links {
    private const val GUIDE = "https://docs.example/anleitung.html"

    const val MAP = "https://docs.example/karte.html"

    const val MEASURE = "https://docs.example/anleitung.html#messen"
    const val CALIBRATE = "https://docs.example/anleitung.html#kalibrieren"
    const val SHARE = "https://docs.example/anleitung.html#teilen"
    const val DATA = "https://docs.example/anleitung.html#daten"
    const val PRIVACY = "https://docs.example/datenschutz.html"

    /**
     * Lists the five section links in display order. MAP and GUIDE are not in it.
     */
    val all = listOf(MEASURE, CALIBRATE, SHARE, DATA, PRIVACY)
}
