/*
 * Formats numbers, durations and epoch-millisecond timestamps into fixed German-style display
 * strings. Timestamps are converted with the device's default zone unless a zone is passed, and
 * then rendered through four shared pattern formatters. Missing or non-finite dB values show as
 * "–". sentAt picks a shorter or longer form depending on how far the timestamp lies before a
 * reference "now".
 */
package ch.elmera.app.ui

import ch.elmera.chart.Windows
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Zentrale, deutsche Formatierer — eine Wahrheit für alle Screens. */
object Fmt {

    /**
     * DateTimeFormatter instances are immutable and thread-safe, so these formatters are built
     * once and shared by every call. The functions of the same name refer to them as properties.
     */
    private val time: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss", swissLocale)
    private val hm: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", swissLocale)
    private val dateTime: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", swissLocale)
    private val date: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy", swissLocale)

    /** "61,9" — dB-Wert mit Dezimalkomma; "–" ohne Datenpunkt. */
    fun db(v: Double?, decimals: Int = 1): String =
        if (v == null || v.isNaN() || v.isInfinite()) "–" else "%.${decimals}f".format(Locale.GERMANY, v)

    /**
     * The default zone is read on every call, so the output follows a zone change on the device.
     */
    fun time(ms: Long): String = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).format(time)
    fun hm(ms: Long): String = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).format(hm)
    fun dateTime(ms: Long): String = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).format(dateTime)
    fun date(ms: Long, zone: ZoneId = ZoneId.systemDefault()): String =
        Instant.ofEpochMilli(ms).atZone(zone).format(date)

    /**
     * „gesendet HH:mm": **heute** nur die Uhrzeit, **gestern** mit Präfix, **älter**
     * mit Datum (Jahr nur, wenn es nicht das laufende ist). [nowMs] legt das „heute" fest.
     */
    fun sentAt(ms: Long, nowMs: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()): String {
        val t = Instant.ofEpochMilli(ms).atZone(zone)
        val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
        val day = t.toLocalDate()
        val clock = t.format(hm)
        return when {
            // Timestamps today or later (a clock ahead of nowMs) show only the time.
            !day.isBefore(today) -> clock
            day == today.minusDays(1) -> "gestern $clock"
            // Same year, earlier than yesterday: a zero-padded day and month with a trailing dot,
            // then the time. Otherwise the year is added after the month.
            day.year == today.year -> "%02d.%02d. %s".format(swissLocale, day.dayOfMonth, day.monthValue, clock)
            else -> "%02d.%02d.%d %s".format(swissLocale, day.dayOfMonth, day.monthValue, day.year, clock)
        }
    }

    /** Sekunden als "4 min 12 s" / "1 h 03 min". */
    fun duration(seconds: Double): String {
        return when {
            // Under a minute keeps one decimal with a comma, e.g. 12.34 → "12,3 s". Negative input
            // also takes this branch.
            seconds < 60 -> "%.1f s".format(Locale.GERMANY, seconds)
            seconds < 3600 -> {
                // toInt truncates: 252 s → m = 4, s = 12 → "4 min 12 s".
                val m = (seconds / 60).toInt()
                val s = (seconds % 60).toInt()
                "%d min %02d s".format(swissLocale, m, s)
            }
            else -> {
                // 3780 s → h = 1, m = 3 → "1 h 03 min". Seconds are dropped.
                val h = (seconds / 3600).toInt()
                val m = ((seconds % 3600) / 60).toInt()
                "%d h %02d min".format(swissLocale, h, m)
            }
        }
    }

    /** 0.42 → "42 %". */
    fun percent(v: Double): String = "%.0f %%".format(swissLocale, v * 100)

    /**
     * Dauer (ms): **<1 h → nur Minuten** („7 min"), **≥1 h → Stunden+Minuten** („18 h 30 min").
     * Negative Dauern zählen als 0 min.
     */
    fun hoursMinutes(ms: Long): String {
        // Integer division truncates: 119999 ms → 1 min. 5400000 ms → 90 → "1 h 30 min".
        val min = (ms / 60000L).coerceAtLeast(0L)
        return if (min < 60) "$min min" else "%d h %02d min".format(swissLocale, min / 60, min % 60)
    }

    /** „Montag 16.6. 00:00" — Wochentag + Datum + Uhrzeit. */
    fun weekdayDateTime(ms: Long): String {
        val z = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())
        val d = z.toLocalDate()
        val wd = Windows.weekday(d)
        // Unlike sentAt, day and month are not zero-padded here.
        return "$wd ${z.dayOfMonth}.${z.monthValue}. ${z.format(hm)}"
    }
}
