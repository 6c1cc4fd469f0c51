package ch.elmera.app.update

import java.time.LocalDate
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit

/**
 * The update reminder: no network call, the update page only opens in the browser. A build
 * older than [REMIND_AFTER_DAYS] reminds once, and again [AGAIN_AFTER_DAYS] after "Später".
 */
object UpdateCheck {
    const val REMIND_AFTER_DAYS = 90L
    const val AGAIN_AFTER_DAYS = 30L

    fun updateUrl(versionName: String, versionCode: Int, edition: String): String =
        "https://stillwasser.example/app/$edition?version=$versionName&build=$versionCode"

    fun parseBuildDate(s: String): LocalDate? = try {
        LocalDate.parse(s)
    } catch (_: DateTimeParseException) {
        null
    }

    fun ageDays(builtOn: LocalDate, today: LocalDate): Long = ChronoUnit.DAYS.between(builtOn, today)

    fun shouldRemind(builtOn: LocalDate, today: LocalDate, dismissedOn: LocalDate?): Boolean =
        ageDays(builtOn, today) >= REMIND_AFTER_DAYS &&
            (dismissedOn == null || ChronoUnit.DAYS.between(dismissedOn, today) >= AGAIN_AFTER_DAYS)

    /** "1.11.2026"; the text itself when it is not a date. */
    fun displayBuildDate(s: String): String =
        parseBuildDate(s)?.let { "${it.dayOfMonth}.${it.monthValue}.${it.year}" } ?: s
}
