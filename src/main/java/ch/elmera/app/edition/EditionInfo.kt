package ch.elmera.app.edition

/** Names and texts of the app's editions. */
object EditionInfo {
    /** The edition whose update page a build opens. */
    fun updateEdition(edition: String): String = edition

    fun label(edition: String): String = when (edition) {
        "karte" -> "Weniger Lärm (Karte)"
        else -> "Weniger Lärm"
    }

    fun summary(edition: String): String = when (edition) {
        "karte" -> "Misst den Lärm, speichert ihn auf dem Telefon und teilt ihn auf Wunsch mit der Lärmkarte."
        else -> "Misst den Lärm und speichert ihn auf dem Telefon."
    }

    /** A hint on switching editions, or null when there is none. */
    fun switchHint(edition: String): String? =
        if (edition == "karte") "Ohne Karte und Teilen gibt es die Edition «Weniger Lärm»." else null
}
