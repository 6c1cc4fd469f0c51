package ch.elmera.app.ui

import androidx.compose.ui.unit.dp
import ch.elmera.app.upload.ReportCategory

/* Maximale Verschiebung eines von Hand gesetzten Punkts vom Standort (Meter). */
const val REPORT_MAX_MOVE_M = 2000.0

/** Spielraum beim Verschieben eines Punkts (Meter). */
const val REPORT_MOVE_SLACK_M = 10.0

/** Genauigkeit (m) eines manuell gesetzten Punkts. */
const val MANUAL_ACCURACY_M = 15.0

// Meldedialog: Texte. Disc-Groesse in dp, begrenzt auf diese Von/Bis-Spanne.
const val REPORT_TITLE = "Laut! Melden"
const val REPORT_LOCATING = "Standort wird gesucht …"
const val REPORT_DISC_MIN_DP = 140
const val REPORT_DISC_MAX_DP = 220
const val REPORT_CONSENT_TEXT = "Gesendet werden Zeit, genauer Standort, Fahrtrichtung, Pegel und Art des Lärms, nie Audio. Der Punkt erscheint auf der Lärmkarte; wer oft vom gleichen Ort meldet, macht ihn sichtbar. Dafür wird «Teilen» eingeschaltet; löschen kannst du alles mit «Vom Server löschen»."
const val REPORT_DRAG_HINT = "Karte verschiebbar"
const val REPORT_MOVED_LINE = "Standort von Hand gesetzt"

const val REPORT_SPOT_WARNING = "Die Meldung erscheint genau an diesem Ort auf der Karte."
const val REPORT_MOVE_BACK = "Zurück zum Standort"

const val REPORT_COUNT = "Anzahl"

const val REPORT_SEND = "Senden"
const val REPORT_CANCEL = "Abbrechen"
const val REPORT_WHAT = "Was war es?"
const val REPORT_WHERE = "Wohin fuhr es?"

const val REPORT_COUNT_MORE = "Ein Fahrzeug mehr"
const val REPORT_COUNT_LESS = "Ein Fahrzeug weniger"

const val REPORT_SUGGESTED_MARK = "erkannt"
const val REPORT_THUMB_DP = 56
const val REPORT_REMOVE_TOUCH_DP = 40

// Das "Andere"-Raster: Beschriftung, Zustandstexte und Arten je Zeile.
const val REPORT_MORE = "Andere"
const val REPORT_MORE_OPEN = "ausgeklappt"
const val REPORT_MORE_SHUT = "eingeklappt"
/**
 * Six categories sit behind "Andere", so three per row fills exactly two rows; changing either
 * this value or that list can leave a partly filled last row.
 */
const val REPORT_MORE_PER_ROW = 3

// Dimensionen des Meldedialogs.
private val REPORT_GROUP_GAP = 14.dp
private val REPORT_INNER_GAP = 6.dp
private val REPORT_SEND_HEIGHT = 56.dp
private val REPORT_CATEGORY_HEIGHT = 56.dp
private val REPORT_SEGMENT_GAP = 4.dp

private val REPORT_ROW_GAP = 8.dp

// Hauptarten und die Arten hinter "Andere".
private val REPORT_MAIN_CATEGORIES = listOf(ReportCategory.MOTORRAD, ReportCategory.AUTO)
private val REPORT_MORE_CATEGORIES = listOf(
    ReportCategory.LASTWAGEN,
    ReportCategory.FLUGZEUG,
    ReportCategory.BAHN,
    ReportCategory.BAUSTELLE,
    ReportCategory.GARTEN,
    ReportCategory.HUPEN,
)

// Hoehe der Knoepfe im "Andere"-Raster und Abstand zwischen dessen Zeilen.
private val REPORT_MORE_HEIGHT = 40.dp
/**
 * With two rows of 40 dp and one 4 dp gap between them, the open grid is 84 dp tall.
 */
private val REPORT_MORE_ROW_GAP = 4.dp
