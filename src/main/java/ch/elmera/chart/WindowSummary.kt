package ch.elmera.chart

import ch.elmera.dsp.NoiseEvent

/**
 * Summary of the visible timeframe, shown as a block above the chart.
 * Pure data plus formatting.
 */
data class WindowSummary(
    val laeqDb: Double,
    val eventCount: Int,
    val highlightCount: Int,       // events whose class is currently highlighted
    val loudest: NoiseEvent?,
    val coverage: Double,
    val gapTexts: List<String>,
    val anyUncalibrated: Boolean,
    /** Events per hour; NaN when there is no value yet. */
    val eventsPerHour: Double = Double.NaN,
    /** Dynamics in dB; NaN when there is no value yet. */
    val dynamicsDb: Double = Double.NaN,
    val anyRecalibrated: Boolean = false,
    /** Hum level, NaN = none yet. The hum line shows the limit instead
     *  when one is set. */
    val humDb: Double = Double.NaN,
    val windCount: Int = 0,
    val humLimitDb: Double? = null,
) {
    /**
     * A configured limit takes precedence, so a measured hum level is not shown while a limit is
     * set.
     */
    val humText: String
        get() = humLimitDb?.let { "≤ ${ChartFmt.db(it)} dB(A)" }
            ?: if (humDb.isNaN()) NO_VALUE_YET else "${ChartFmt.db(humDb)} dB(A)"

    /**
     * One decimal below 10 events per hour, none from 10 up.
     */
    val eventsPerHourText: String
        get() = if (eventsPerHour.isNaN()) NONE_YET_TILE
        else ChartFmt.comma(eventsPerHour, if (eventsPerHour < 10) 1 else 0)

    fun line(highlightName: String? = null): String {
        val parts = buildList {
            // The mean is left out while it is NaN, so the line can then start with the count.
            if (!laeqDb.isNaN()) add("Mittel ${ChartFmt.comma(laeqDb, 1)} dB(A)")
            add(
                "$eventCount ${if (eventCount == 1) "Lärmspitze" else "Lärmspitzen"}" +
                    (highlightName?.let { ", davon $highlightCount $it" } ?: ""),
            )
            add("${ChartFmt.percent(coverage)} gemessen")
        }
        return parts.joinToString(" · ")
    }
}
