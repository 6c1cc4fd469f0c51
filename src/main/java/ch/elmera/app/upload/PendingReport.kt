package ch.elmera.app.upload

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Eine einzelne Lärm-Meldung (ein Stoss).
 *
 * @property epochMs        Report-Zeitpunkt in Unix-ms.
 * @property timeIso        derselbe Zeitpunkt als ISO-8601 mit Offset (z.B. "+02:00").
 * @property level          l_eq/l_max des Stoss-Blocks als Pegel in dB.
 * @property count          wie viele Stösse in diesem Datensatz (1 bis 9); > 1 = Bündel.
 */
data class PendingReport(
    val epochMs: Long,
    val timeIso: String,
    val lat: Double,
    val lon: Double,
    val accuracyM: Double,
    val category: String?,
    val cell: String?,
    val direction: ReportDirection? = null,
    val plate: String? = null,
    val level: ReportLevel? = null,
    val media: String? = null,
    val count: Int = 1,
) {
    init {
        // Throws IllegalArgumentException, so no instance exists with count outside 1 to 9.
        require(count in 1..9) { "count $count" }
    }

    /** Wandelt die Meldung in einen [SentReport] um. */
    fun toSent(): SentReport = SentReport(
        epochMs, category, cell, plate, level?.laeqDb, level?.lafMaxDb, media, count,
    )

    companion object {
        /** Sekunden-Präzision. Offset wird angefügt, z.B. «+02:00». */
        private val ISO: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx")

        /** ISO-8601 eines Zeitpunkts, auf ganze Sekunden abgeschnitten, in der gegebenen Zeitzone. */
        fun isoSeconds(epochMs: Long, zone: ZoneId): String {
            // floorMod stays non-negative before 1970, so -1500 ms becomes -2000, the earlier
            // whole second; plain % would give -1000.
            val truncated = Instant.ofEpochMilli(epochMs - Math.floorMod(epochMs, 1000L))
            return truncated.atZone(zone).format(ISO)
        }
    }
}
