package ch.elmera.app.alert

import ch.elmera.app.service.LiveEvent
import ch.elmera.app.upload.ReportCategory
import kotlin.math.roundToInt

/**
 * Entscheidet, ob eine Passage als «Sehr laut» zu melden ist, und liefert Titel und
 * vorgeschlagene Quellen für die Meldungs-Sheet.
 *
 * Als reine Logik ohne Android-Typen und ohne Zeitquelle bleibt sie im JVM-Test prüfbar.
 */
object LoudAlertRule {

    /**
     * Same text as the channel name LoudAlertNotifier gives when it creates the channel.
     * MIN_GAP_MS of 120_000 ms is two minutes. With the last alert at 10_000, a passage at 129_999
     * is suppressed and one at 130_000 passes. THRESHOLD_DB is inclusive, so a 74.6 dB peak gives
     * no alert even though title() would round it to 75.
     */
    const val CHANNEL_NAME = "Sehr laut"

    /** Kleinster Abstand zweier Meldungen. */
    const val MIN_GAP_MS = 120_000L

    const val TEXT = "Antippen zum Melden"

    /** Schwelle für «Sehr laut». */
    const val THRESHOLD_DB = 75.0

    /** Klang-Kategorien, die eine Meldung auslösen können. */
    val CATEGORIES = setOf("loud_vehicle", "road_traffic")

    /**
     * Meldung nur, wenn unterwegs gemessen wird, der Messdienst läuft, kein Wind erkannt ist,
     * die Kategorie laut ist, die Spitze die Schwelle erreicht und seit der letzten Meldung
     * genug Zeit vergangen ist (oder es keine gab).
     *
     * @param lastAlertAtMs Zeitpunkt der letzten Meldung, Null wenn noch keine.
     */
    fun shouldAlert(
        e: LiveEvent,
        unterwegs: Boolean,
        running: Boolean,
        lastAlertAtMs: Long?,
        nowMs: Long,
    ): Boolean =
        unterwegs && running && !e.wind &&
            e.category in CATEGORIES &&
            e.lafMaxDb >= THRESHOLD_DB &&
            (lastAlertAtMs == null || nowMs - lastAlertAtMs >= MIN_GAP_MS)

    /** Anzeigename der Klang-Kategorie, «Lärm» für unbekannte. */
    fun categoryLabel(category: String?): String = when (category) {
        "loud_vehicle" -> "Lautes Fahrzeug"
        "road_traffic" -> "Strassenverkehr"
        "aircraft" -> "Flugzeug"
        else -> "Lärm"
    }

    /** Titel der Meldung mit Kategorie und gerundeter Spitze. */
    fun title(e: LiveEvent): String =
        "Sehr laut: ${categoryLabel(e.category)}, ${e.lafMaxDb.roundToInt()} dB"

    /** Vorgeschlagene Quellen für die Meldungs-Sheet zur Klang-[category], leer für unbekannte. */
    fun suggested(category: String?): List<ReportCategory> = when (category) {
        "loud_vehicle" -> listOf(
            ReportCategory.MOTORRAD,
            ReportCategory.AUTO,
        )
        "road_traffic" -> listOf(
            ReportCategory.AUTO,
            ReportCategory.LASTWAGEN,
        )
        "rail_tram" -> listOf(ReportCategory.BAHN)
        "aircraft" -> listOf(ReportCategory.FLUGZEUG)
        "construction" -> listOf(ReportCategory.BAUSTELLE)
        else -> emptyList()
    }

    /** Gilt als unterwegs, wenn eingestellt oder Bewegung erkannt. */
    fun unterwegsNow(unterwegs: Boolean, moving: Boolean): Boolean = unterwegs || moving
}
