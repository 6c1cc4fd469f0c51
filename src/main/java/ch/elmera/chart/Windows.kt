package ch.elmera.chart

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import kotlin.math.max
import kotlin.math.min

/**
 * Frame arithmetic and axis math for the noise chart.
 * Every label and grid position is derived from a TimeWindow plus the
 * zone; the profile is the exception, its ticks are fixed offsets over
 * 00–24 (see [PROFILE_WINDOW]).
 */
class Windows(val zone: ZoneId) {

    // ── Range number ──────────────────────────────────────────────────────

    /** German range label, e.g. "Mo 14.7. 07:35–08:40", or
     *  "Mo 14.7. 18:10 – Di 15.7. 07:10" when start and end fall on
     *  different dates. */
    fun label(w: TimeWindow): String {
        val start = Instant.ofEpochMilli(w.startMs).atZone(zone)
        val end = Instant.ofEpochMilli(w.endMs).atZone(zone)
        val head = "${weekday(start.toLocalDate())} ${start.dayOfMonth}.${start.monthValue}. ${hm(start)}"
        // This compares the end's own date, unlike crossesDates, so a window ending exactly at
        // midnight gets the two-date form.
        return if (start.toLocalDate() == end.toLocalDate()) {
            "$head–${hm(end)}"
        } else {
            "$head – ${weekday(end.toLocalDate())} ${end.dayOfMonth}.${end.monthValue}. ${hm(end)}"
        }
    }

    /** Whether the window spans more than one local date — start inclusive,
     *  end exclusive. */
    fun crossesDates(w: TimeWindow): Boolean =
        localDate(w.startMs) != localDate(max(w.startMs, w.endMs - 1))

    // ── Axis ticks ────────────────────────────────────────────────────────

    /**
     * The smallest grid step (minutes) that keeps the labels countable —
     * at most [MAX_LABELS] along the axis.
     */
    fun stepMinutes(w: TimeWindow): Long {
        val durMin = w.durationMs / 60000
        // Integer division floors, e.g. 6 h = 360 min: 360/15 = 24 and 360/30 = 12 fail, 360/60 =
        // 6 passes, giving 60. Windows too long for 10080 still fall back to it and can exceed
        // MAX_LABELS.
        return STEPS_MIN.firstOrNull { durMin / it <= MAX_LABELS } ?: STEPS_MIN.last()
    }

    /** Grid-line positions. The profile places midnight at both ends, so one
     *  day yields nine marks — its x axis is the 24 h clock. */
    fun gridTicks(w: TimeWindow): List<Long> =
        if (w.mode == RangeMode.PROFILE)
            (0..8).map { it * 3L * HOUR_MS }
        else
            spanTicks(w)

    // ── Ticks ─────────────────────────────────────────────────────────────

    fun axisLabels(w: TimeWindow): List<AxisLabel> {
        if (w.mode == RangeMode.PROFILE)
            // Labels are the hour numbers "0", "3", … "24".
            return gridTicks(w).mapIndexed { i, tick -> AxisLabel(tick, (i * 3).toString()) }
        val step = stepMinutes(w)
        return spanTicks(w).map { tick ->
            val z = Instant.ofEpochMilli(tick).atZone(zone)
            // Below an hour the labels are HH:mm. Up to 3 h they are the bare hour. At 12 h noon
            // shows "12" and midnight shows the weekday. Daily and longer steps show the weekday.
            val text = when {
                step < 60 -> hm(z)
                step <= 180 -> z.hour.toString()
                step == 720L && z.hour != 0 -> z.hour.toString()
                else -> weekday(z.toLocalDate())
            }
            AxisLabel(tick, text)
        }
    }

    /** Midnight-anchored grid-line positions within the window. */
    private fun spanTicks(w: TimeWindow): List<Long> {
        val step = stepMinutes(w)
        val out = mutableListOf<Long>()
        // Starting at local midnight anchors ticks to multiples of the step from midnight, not to
        // the window start.
        var z = Instant.ofEpochMilli(w.startMs).atZone(zone).truncatedTo(ChronoUnit.DAYS)
        // Hard cap so a broken window can never spin.
        for (guard in 0 until 20_000) {
            val t = z.toInstant().toEpochMilli()
            if (t > w.endMs) break
            val minuteOfDay = z.hour * 60L + z.minute
            // Multi-day steps keep epoch days divisible by step/1440. For 10080 that is every
            // seventh day counted from 1970-01-01, a Thursday.
            val onStep = if (step >= 1440) minuteOfDay == 0L && dayAligned(z.toLocalDate(), step)
            else minuteOfDay % step == 0L
            // Ticks between midnight and the window start are skipped.
            if (t >= w.startMs && onStep && (out.isEmpty() || out.last() != t)) out += t
            // Hourly stepping checked against wall-clock minutes keeps 3 h ticks on local 00, 03,
            // 06 after a DST shift, where a fixed 180-minute stride would drift. plusDays keeps
            // midnights aligned across 23- or 25-hour days.
            z = if (step >= 1440) z.plusDays(1) else z.plusMinutes(min(step, 60L))
        }
        return out
    }

    /** Keeps one midnight in every (step/1440) days, counted from the epoch. */
    private fun dayAligned(d: LocalDate, step: Long): Boolean =
        d.toEpochDay() % (step / 1440) == 0L

    fun localDate(t: Long): LocalDate =
        Instant.ofEpochMilli(t).atZone(zone).toLocalDate()

    private fun hm(z: ZonedDateTime) =
        String.format("%02d:%02d", z.hour, z.minute)

    companion object {
        const val MINUTE_MS = 60_000L
        const val HOUR_MS = 60 * MINUTE_MS
        const val DAY_MS = 24 * HOUR_MS
        private val STEPS_MIN = longArrayOf(15, 30, 60, 180, 720, 1440, 2880, 10080)
        const val MAX_LABELS = 9L
        private val WEEKDAYS = arrayOf("Mo", "Di", "Mi", "Do", "Fr", "Sa", "So")

        // ISO day-of-week runs from 1 = Monday to 7 = Sunday.
        fun weekday(d: LocalDate) = WEEKDAYS[d.dayOfWeek.value - 1]

        /**
         * The profile represents a wall-clock 24 h day: UTC here, where a day
         * is always 24 clean hours.
         */
        val PROFILE_ZONE: ZoneId = ZoneOffset.UTC
        val PROFILE_WINDOW = TimeWindow(RangeMode.PROFILE, 0, DAY_MS)
    }
}
