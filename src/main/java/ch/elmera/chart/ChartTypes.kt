package ch.elmera.chart

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import ch.elmera.dsp.MinuteRecord
import ch.elmera.dsp.NoiseEvent
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlin.math.roundToInt

/** What the chart shows: a window, its minutes and events, and the data next to it. */
data class ChartData(
    val window: TimeWindow,
    val minutes: List<MinuteRecord>,
    val events: List<NoiseEvent>,
    val nowMs: Long,
    /** End of the last valid minute before the window, or null. */
    val prevValidEndMs: Long?,
    /** Start of the first valid minute after the window, or null. */
    val nextValidStartMs: Long?,
    /** Event startEpochMs → clip ref. */
    val clipRefs: Map<Long, String>,
)

/** A measurement's span ([RangeMode.SPAN]) or its hours of the day over all days ([RangeMode.PROFILE]). */
enum class RangeMode { SPAN, PROFILE }

/** The half-open window [startMs, endMs). */
data class TimeWindow(val mode: RangeMode, val startMs: Long, val endMs: Long) {
    val durationMs: Long get() = endMs - startMs

    operator fun contains(t: Long): Boolean = t in startMs until endMs

    companion object {
        fun span(startMs: Long, endMs: Long) = TimeWindow(RangeMode.SPAN, startMs, endMs)
    }
}

/** What the history section asks of its owner. */
interface HistoryActions {
    fun onMode(mode: RangeMode)
    fun onShift(delta: Int)
    fun onHighlight(category: String)
    fun onSelect(selection: Selection?)
}

/** A tap on the chart: the time, and the level point or event nearest to it. */
data class Selection(val tMs: Long, val point: SeriesPoint?, val event: NoiseEvent?)

/** One chart point: a minute or an hour. Invalid points chart as holes. */
data class SeriesPoint(
    val startMs: Long,
    val endMs: Long,
    val laeq: Double,
    val l10: Double,
    val l90: Double,
    val lafMax: Double,
    val valid: Boolean,
    val calibrated: Boolean = true,
    val coverageSeconds: Double = 0.0,
    val recalibrated: Boolean = false,
)

data class Span(val startMs: Long, val endMs: Long) {
    val durationMs: Long get() = endMs - startMs
}

/** An uncovered span; at the window's start or at the data's end it may be the measurement's edge. */
data class Gap(val span: Span, val atWindowStart: Boolean, val atDataEnd: Boolean)

data class AxisLabel(val tick: Long, val text: String)

/** Number formats of the chart: German decimal comma. */
object ChartFmt {
    fun comma(v: Double, decimals: Int): String = String.format(Locale.GERMANY, "%.${decimals}f", v)

    fun db(v: Double): String = comma(v, 0)

    fun percent(ratio: Double): String = "${(ratio * 100).roundToInt()} %"
}

/** Clock times in [zone], with the weekday when the window spans several dates. */
class TimeFmt(private val zone: ZoneId, private val withDates: Boolean) {
    fun hm(ms: Long): String {
        val z = Instant.ofEpochMilli(ms).atZone(zone)
        val time = String.format(Locale.ROOT, "%02d:%02d", z.hour, z.minute)
        return if (withDates) "${Windows.weekday(z.toLocalDate())} $time" else time
    }
}

/** The sound categories the chart can highlight, with their German names. */
object ChartCategories {
    val all: List<Pair<String, String>> = listOf(
        "loud_vehicle" to "Laute Fahrzeuge",
        "road_traffic" to "Strassenverkehr",
        "rail_tram" to "Bahn und Tram",
        "aircraft" to "Flugzeuge",
        "construction" to "Baustelle",
    )

    fun legendName(id: String): String = all.firstOrNull { it.first == id }?.second ?: id

    /** "3 Laute Fahrzeuge" style count name. */
    fun countName(id: String, count: Int): String = legendName(id)
}

/** The chart's colours, derived from the theme. */
data class ChartPalette(
    val level: Color,
    val band: Color,
    val event: Color,
    val highlight: Color,
    val wind: Color,
    val floor: Color,
    val grid: Color,
    val gap: Color,
    val label: Color,
) {
    companion object {
        @Composable
        fun current(): ChartPalette {
            val c = MaterialTheme.colorScheme
            return ChartPalette(
                level = c.primary,
                band = c.primary.copy(alpha = 0.18f),
                event = c.secondary,
                highlight = c.error,
                wind = c.tertiary,
                floor = c.outline.copy(alpha = 0.25f),
                grid = c.outlineVariant,
                gap = c.onSurface.copy(alpha = 0.06f),
                label = c.onSurfaceVariant,
            )
        }
    }
}

/** How a legend entry draws its sample. */
sealed interface Swatch {
    data class Dot(val color: Color, val small: Boolean = false) : Swatch
    data class Line(val color: Color) : Swatch
    data class Band(val color: Color) : Swatch
    data class Hollow(val color: Color) : Swatch
    data class Ring(val color: Color) : Swatch
}
