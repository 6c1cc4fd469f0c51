/*
 * Formats epoch milliseconds as ISO-8601 text in the given zone, appending its offset via XXX,
 * which prints a zero offset as Z.
 */
package ch.elmera.dsp

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * ISO-8601-Zeitstempel mit Offset der angegebenen Zone, z. B. `2026-05-31T12:00:00.000+02:00`.
 */
object Iso {
    private val withMillis = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
    private val seconds = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")

    /**
     * With millis false, the fractional second is truncated, not rounded.
     */
    fun format(epochMs: Long, zone: ZoneId, millis: Boolean = false): String =
        Instant.ofEpochMilli(epochMs)
            .atZone(zone)
            .format(if (millis) withMillis else seconds)
}
