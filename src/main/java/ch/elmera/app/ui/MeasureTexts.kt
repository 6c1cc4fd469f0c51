/*
 * German user-facing texts for the measuring screen, kept as constants, plus the three-way idle
 * explainer and three small builders: two wrap a given hm string into a running status line, and
 * idleTagline picks one of two taglines from a flag.
 */
package ch.elmera.app.ui

const val APP_NAME = "Weniger Lärm"

const val TAGLINE_PLAIN = "Miss den Lärm vor deinem Fenster."

const val TAGLINE_REPORTS = "Kurz laut? Melden. Oft laut? Lange messen."

/**
 * Quoted word for word inside THREE_WAYS, so a change here must be copied there.
 */
const val START_BUTTON = "Langzeitmessung starten"

const val START_HINT = "Für Stunden am offenen Fenster, am Ladegerät."

/**
 * Also quoted in THREE_WAYS; keep both in step.
 */
const val UNTERWEGS_BUTTON = "Unterwegs messen"

const val UNTERWEGS_HINT = "Mikrofon an. Mitteilung, wenn ein Fahrzeug sehr laut ist."

/**
 * Also quoted in THREE_WAYS; keep both in step.
 */
const val REPORT_BUTTON = "Laut! Melden"

const val REPORT_HINT = "Lauten Verkehr sofort melden."

const val PLACEMENT_HINT = "Leg das Telefon ans offene Fenster. Für lange Messungen: ans Ladegerät."

const val GUIDE_LINK = "Anleitung auf quiet-streets.example"

const val MORE_LABEL = "Mehr dazu"

const val MIC_DENIED = "Ohne Mikrofon kann die App nicht messen."

const val NONE_YET = "noch keine"

const val STARTING_BUTTON = "Startet …"

const val STOP_BUTTON = "Stoppen"

/** The three-option idle explainer. */
val THREE_WAYS =
    listOf(
        "Am Fenster: «Langzeitmessung starten», über Nacht am Ladegerät.",
        "Unterwegs: bei lautem Verkehr «Laut! Melden» tippen.",
        "«Unterwegs messen»: Mikrofon an, Mitteilung bei sehr lauten Fahrzeugen.",
    )

const val HUM_LABEL = "Grundrauschen (ohne Spitzen)"

/**
 * Status line while a long measurement is running.
 */
fun runningLine(hm: String): String = "Läuft seit $hm · Bildschirm darf aus sein."

/**
 * Status line while measuring on the move.
 */
fun unterwegsLine(hm: String): String = "Unterwegs seit $hm · Mitteilung bei sehr lauten Fahrzeugen."

/**
 * The one-line idle pitch, depending on whether reporting is available.
 */
fun idleTagline(reports: Boolean): String =
    if (reports) {
        // With reports true, the pitch names reporting first, then long measuring.
        TAGLINE_REPORTS
    } else {
        // Without reports, only measuring at the window is pitched.
        TAGLINE_PLAIN
    }
