package ch.elmera.chart

import ch.elmera.dsp.NoiseEvent
import ch.elmera.dsp.Dynamics
import ch.elmera.dsp.MinuteRecord
import ch.elmera.dsp.NoiseFloor
import java.time.Instant
import java.time.ZoneId
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToLong

// Beschriftungen liegen hier, nicht in strings.xml.
const val NO_VALUE_YET = "noch kein Wert"
const val NO_PEAK = "keine"
const val NONE_YET_TILE = "noch keine"
const val HUM_NOTE = "ohne Spitzen"
const val AT_FLOOR_NOTE = "Leiser als das Telefon messen kann."
const val RECALIBRATED = "nachträglich kalibriert"
const val BAND_LEGEND = "leise bis laut"
const val FLOOR_BAND_LABEL = "Messgrenze"
const val HIGHLIGHT_LABEL = "Hervorheben:"

/**
 * The clip refs of the events inside the window that reach [eventFloorDb],
 * in time order, without duplicates. Events without a clip ref are skipped.
 */
fun ChartData.clipRefsInTimeOrder(eventFloorDb: Double): List<String> {
    // Shortcut only: with no refs every lookup would miss anyway.
    if (clipRefs.isEmpty()) return emptyList()
    // Refs are keyed by start time, so events sharing a start get the same ref; distinct keeps
    // only its earliest occurrence.
    return events
        .filter { window.contains(it.startEpochMs) && it.reachesFloor(eventFloorDb) }
        .sortedBy { it.startEpochMs }
        .mapNotNull { clipRefs[it.startEpochMs] }
        .distinct()
}

/**
 * Everything the drawing layer needs, precomputed from the chart data with the thresholds
 * already applied.
 *
 * @param points one per minute, or per clock-hour for long windows; the `!valid` ones chart as gaps
 * @param segments maximal runs of consecutive valid points
 * @param gaps uncovered spans of at least [MIN_GAP_MS]
 * @param otherEvents drawn non-wind events outside the highlight category
 * @param highlightedEvents the ones of the user's highlight category
 * @param windEvents the wind markers (empty for hourly rendering)
 */
class ChartModel(
    val window: TimeWindow,
    val nowMs: Long,
    /** Clock-hour rendering. */
    val hourly: Boolean,
    val points: List<SeriesPoint>,
    val segments: List<List<SeriesPoint>>,
    val gaps: List<Gap>,
    val gridTicks: List<Long>,
    val axisLabels: List<AxisLabel>,
    val yRange: YRange,
    val otherEvents: List<NoiseEvent>,
    val highlightedEvents: List<NoiseEvent>,
    /** True when the hourly lane hit [HOURLY_EVENT_CAP] and dropped the quietest events. */
    val eventsCapped: Boolean,
    /** The highlight category. */
    val highlight: String,
    val summary: WindowSummary,
    val zone: ZoneId,
    /** Event startEpochMs → clip ref. */
    val clipRefs: Map<Long, String> = emptyMap(),
    /** Wind markers (already floor-gated and clipped to the window). */
    val windEvents: List<NoiseEvent> = emptyList(),
    /** True when the window crosses a date boundary. */
    val withDates: Boolean = false,
    /** Top of the noise-floor band; null when no band is drawn. */
    val floorBandTopDb: Double? = null,
) {
    val anyUncalibrated: Boolean get() = summary.anyUncalibrated

    /** Clip ref of [e], or null when there is none. */
    fun clipRefOf(e: NoiseEvent): String? =
        if (clipRefs.isEmpty()) null else clipRefs[e.startEpochMs]

    /**
     * Gaps and the summary do not count, so a window of only gaps is empty.
     */
    val isEmpty: Boolean
        get() = segments.isEmpty() && otherEvents.isEmpty() && highlightedEvents.isEmpty() &&
            windEvents.isEmpty()

    /**
     * The nearest VALID level point to [t], or null when none lies within [maxDistanceMs].
     */
    fun nearestValidPoint(t: Long, maxDistanceMs: Long = if (hourly) 2 * 3600_000L else 3 * 60_000L)
        : SeriesPoint? {
        var best: SeriesPoint? = null
        var bestD = Long.MAX_VALUE
        for (p in points) {
            if (!p.valid) continue
            val d = when {
                // A point containing t is at distance 0, counted on [startMs, endMs).
                t in p.startMs until p.endMs -> 0L
                else -> min(abs(p.startMs - t), abs(p.endMs - t))
            }
            // Strict < lets the earlier point win a tie.
            if (d < bestD) { bestD = d; best = p }
        }
        return best?.takeIf { bestD <= maxDistanceMs }
    }

    companion object {
        /** A minute is valid when its coverage is at least this. */
        const val MIN_COVERAGE = 0.5

        /** Valid minutes needed for a valid clock hour. */
        const val MIN_VALID_MINUTES_PER_HOUR = 30

        /** Valid minutes needed for a valid hour-of-day profile point. */
        const val MIN_VALID_MINUTES_PER_PROFILE_HOUR = 10

        /** Shortest uncovered span that counts as a gap. */
        const val MIN_GAP_MS = 10 * 60_000L

        /** Windows longer than this render clock hours. */
        const val HOURLY_FROM_MS = 36 * 3_600_000L

        /** Hourly lane: only highlight-category events at least this loud, capped. */
        const val HOURLY_EVENT_MIN_DB = 60.0
        const val HOURLY_EVENT_CAP = 300

        /** Largest hole between minute points that still joins one segment. */
        private const val CONTIGUOUS_SLACK_MS = 30_000L

        /** Farthest neighbouring data that still turns an edge gap into an interruption. */
        private const val NEIGHBOUR_MS = 12 * 3_600_000L

        /**
         * Needs both enough coverage and a real level.
         */
        fun isValid(m: MinuteRecord): Boolean = m.coverage >= MIN_COVERAGE && !m.laeqDb.isNaN()

        /**
         * Build the model for [data] rendered in [zone].
         *
         * With [noiseFloor], the floor band is added and, when the window's minutes are mostly at
         * the floor, the summary carries the floor level.
         */
        fun build(
            data: ChartData,
            zone: ZoneId,
            highlight: String,
            eventFloorDb: Double,
            showWind: Boolean = true,
            noiseFloor: NoiseFloor.Limit? = null,
        ): ChartModel {
            val base = buildWithoutFloor(data, zone, highlight, eventFloorDb, showWind)
            if (noiseFloor == null) return base
            val inWindow = data.minutes.filter { data.window.contains(it.startEpochMs) }
            // This only decides whether the summary carries the floor level. The band below is
            // added either way, subject to floorBandTop.
            val mostly = noiseFloor.mostlyAtFloor(inWindow)
            // This copies every field of base by hand. A field added to ChartModel must be
            // forwarded here too, or it silently falls back to its default whenever a noise floor
            // is passed.
            return ChartModel(
                window = base.window,
                nowMs = base.nowMs,
                hourly = base.hourly,
                points = base.points,
                segments = base.segments,
                gaps = base.gaps,
                gridTicks = base.gridTicks,
                axisLabels = base.axisLabels,
                yRange = base.yRange,
                otherEvents = base.otherEvents,
                highlightedEvents = base.highlightedEvents,
                eventsCapped = base.eventsCapped,
                highlight = base.highlight,
                summary = if (mostly) base.summary.copy(humLimitDb = noiseFloor.limitDb) else base.summary,
                zone = base.zone,
                clipRefs = base.clipRefs,
                windEvents = base.windEvents,
                withDates = base.withDates,
                floorBandTopDb = floorBandTop(noiseFloor.limitDb, base.yRange),
            )
        }

        /**
         * Top of the floor band: null for a NaN limit or one at or below the axis bottom,
         * otherwise the limit clamped to the axis top.
         */
        fun floorBandTop(limitDb: Double, y: YRange): Double? =
            if (limitDb.isNaN() || limitDb <= y.lo) null else min(limitDb, y.hi)

        private fun buildWithoutFloor(
            data: ChartData,
            zone: ZoneId,
            highlight: String,
            eventFloorDb: Double,
            showWind: Boolean,
        ): ChartModel {
            val w = data.window
            val axes = Windows(zone)
            val minutes = data
                .minutes
                .filter { w.contains(it.startEpochMs) }
                .sortedBy { it.startEpochMs }
            // Clamps "now" into the window. Example: window 00:00–24:00 with now 15:00 gives
            // validEnd 15:00, so the future part counts neither as a gap nor against coverage. A
            // "now" before the window gives w.startMs, and coverage becomes 0.
            val validEnd = min(w.endMs, max(data.nowMs, w.startMs))
            // Events count by start time only. Wind is split off after the floor test, so the
            // summary counts non-wind events and wind separately.
            val floored = data.events.filter { w.contains(it.startEpochMs) && it.reachesFloor(eventFloorDb) }
            val (wind, other) = floored.partition { it.wind }

            val points = if (w.durationMs > HOURLY_FROM_MS) {
                hourlyPoints(w, minutes, data.nowMs)
            } else {
                minutes.map { minutePoint(it) }
            }
            val spans = points.filter { it.valid }.map { Span(it.startMs, it.endMs) }
            val gaps = gaps(spans, w.startMs, validEnd)
            val summary = summary(data, minutes, other, highlight, gaps, axes, validEnd)
                .copy(windCount = wind.size)
            // The summary above was built from the real window, so the profile keeps real-window
            // figures while it draws hour-of-day points.
            if (w.mode == RangeMode.PROFILE) {
                return profile(data, minutes, other, zone, highlight, eventFloorDb, summary)
            }
            val hourly = w.durationMs > HOURLY_FROM_MS
            // Hourly points touch end to start, so no slack is needed. A minute of 59.6 s leaves a
            // 400 ms hole that still joins.
            val segments = segments(points, if (hourly) 0L else CONTIGUOUS_SLACK_MS)
            // Wind is charted only for minute rendering, and yRange includes it only when drawn.
            val windEvents = if (showWind && !hourly) wind.sortedBy { it.startEpochMs } else emptyList()
            val (events, capped) = drawnEvents(other, hourly, highlight, eventFloorDb)
            // Split after the cap, so the capped set holds only highlight events.
            val (highlighted, rest) = events.partition { it.dominantCategory == highlight }
            return ChartModel(
                window = w,
                nowMs = data.nowMs,
                hourly = hourly,
                points = points,
                segments = segments,
                gaps = gaps,
                gridTicks = axes.gridTicks(w),
                axisLabels = axes.axisLabels(w),
                yRange = yRange(points, events + windEvents),
                otherEvents = rest,
                highlightedEvents = highlighted,
                eventsCapped = capped,
                highlight = highlight,
                summary = summary,
                zone = zone,
                clipRefs = data.clipRefs,
                windEvents = windEvents,
                withDates = axes.crossesDates(w),
            )
        }

        /** The lane set: every event by time; for hourly rendering the loud highlight ones, capped. */
        private fun drawnEvents(
            floored: List<NoiseEvent>,
            hourly: Boolean,
            highlight: String,
            eventFloorDb: Double,
        ): Pair<List<NoiseEvent>, Boolean> {
            // Minute rendering draws every floored event, uncapped.
            if (!hourly) return floored.sortedBy { it.startEpochMs } to false
            var notable = floored.filter {
                // A user floor above 60 dB raises the hourly threshold.
                it.dominantCategory == highlight &&
                    it.lafMaxDb >= max(eventFloorDb, HOURLY_EVENT_MIN_DB)
            }
            var capped = false
            if (notable.size > HOURLY_EVENT_CAP) {
                // Keeps the 300 loudest, then re-sorts them by time below.
                notable = notable.sortedByDescending { it.lafMaxDb }.take(HOURLY_EVENT_CAP)
                capped = true
            }
            return notable.sortedBy { it.startEpochMs } to capped
        }

        /** Local milliseconds of day. */
        fun msOfDay(t: Long, zone: ZoneId): Long =
            Instant.ofEpochMilli(t).atZone(zone).toLocalTime().toNanoOfDay() / 1_000_000L

        /**
         * The level lines as 24 hours of the LOCAL day over all in-range minutes, with the
         * events moved onto local ms-of-day.
         */
        private fun profile(
            data: ChartData,
            minutes: List<MinuteRecord>,
            floored: List<NoiseEvent>,
            zone: ZoneId,
            highlight: String,
            eventFloorDb: Double,
            summary: WindowSummary,
        ): ChartModel {
            val pw = Windows.PROFILE_WINDOW
            val points = profilePoints(minutes, zone)
            val gaps = gaps(points.filter { it.valid }.map { Span(it.startMs, it.endMs) }, pw.startMs, pw.endMs)
            // The profile lane always follows the hourly rules: highlight category only, at least
            // the louder of eventFloorDb and 60 dB, and capped.
            val (events, capped) = drawnEvents(floored, hourly = true, highlight = highlight, eventFloorDb = eventFloorDb)
            // Re-map onto local ms-of-day so the lane shares the x-mapping.
            val mapped = events
                .map { it.copy(startEpochMs = msOfDay(it.startEpochMs, zone)) }
                .sortedBy { it.startEpochMs }
            val (highlighted, rest) = mapped.partition { it.dominantCategory == highlight }
            // Keys are re-mapped to local ms-of-day to match the moved events. Events from
            // different days at the same time of day share a key, and toMap keeps the last one.
            val clipRefs = if (data.clipRefs.isEmpty()) emptyMap()
            else events.mapNotNull { ev -> data.clipRefs[ev.startEpochMs]?.let { msOfDay(ev.startEpochMs, zone) to it } }.toMap()
            // The x values are already local ms-of-day, so the axes use PROFILE_ZONE instead of
            // the user's zone.
            val axes = Windows(Windows.PROFILE_ZONE)
            return ChartModel(
                window = pw,
                nowMs = pw.endMs,
                hourly = true,
                points = points,
                segments = segments(points, 0L),
                gaps = gaps,
                gridTicks = axes.gridTicks(pw),
                axisLabels = axes.axisLabels(pw),
                yRange = yRange(points, mapped),
                otherEvents = rest,
                highlightedEvents = highlighted,
                eventsCapped = capped,
                highlight = highlight,
                summary = summary,
                zone = Windows.PROFILE_ZONE,
                clipRefs = clipRefs,
                windEvents = emptyList(),
                withDates = false,
            )
        }

        /**
         * 24 points, one per wall-clock hour of [minutes]: Leq over the valid minutes only,
         * valid iff at least [MIN_VALID_MINUTES_PER_PROFILE_HOUR] of them. Coverage = total
         * valid seconds.
         */
        fun profilePoints(minutes: List<MinuteRecord>, zone: ZoneId): List<SeriesPoint> {
            // Bucket the minutes by local hour of day.
            val byHour = Array(24) { mutableListOf<MinuteRecord>() }
            for (m in minutes) {
                // Buckets by local wall-clock hour. startMs below is ms of the local day, the same
                // scale msOfDay gives the events.
                byHour[Instant.ofEpochMilli(m.startEpochMs).atZone(zone).hour].add(m)
            }
            return (0 until 24).map { h ->
                val start = h * 3_600_000L
                val valid = byHour[h].filter { isValid(it) }
                // Fewer than 10 valid minutes charts as a gap but keeps the calibration flags of
                // all the hour's minutes.
                if (valid.size < MIN_VALID_MINUTES_PER_PROFILE_HOUR) {
                    // Invalid hours keep the calibration flags of all their minutes.
                    SeriesPoint(
                        startMs = start, endMs = start + 3_600_000L,
                        laeq = Double.NaN, l10 = Double.NaN, l90 = Double.NaN, lafMax = Double.NaN,
                        valid = false,
                        calibrated = byHour[h].all { it.calibrated },
                        coverageSeconds = 0.0,
                        recalibrated = byHour[h].any { it.recalibrated },
                    )
                } else {
                    val energy = valid.sumOf { 10.0.pow(it.laeqDb / 10.0) * it.validSeconds }
                    val seconds = valid.sumOf { it.validSeconds }.toDouble()
                    SeriesPoint(
                        startMs = start, endMs = start + 3_600_000L,
                        laeq = 10.0 * log10(energy / seconds),
                        // Band from the medians of the per-minute L10/L90.
                        l10 = median(valid.map { maxOf(it.l10Db, it.l90Db) }),
                        l90 = median(valid.map { minOf(it.l10Db, it.l90Db) }),
                        // Loudest per-minute maximum of the hour.
                        lafMax = valid.maxOf { it.lafMaxDb },
                        valid = true,
                        calibrated = valid.all { it.calibrated },
                        coverageSeconds = seconds,
                        recalibrated = valid.any { it.recalibrated },
                    )
                }
            }
        }

        /** Median of the non-NaN values; NaN if none. */
        private fun median(values: List<Double>): Double {
            val v = values.filter { !it.isNaN() }.sorted()
            return when {
                v.isEmpty() -> Double.NaN
                // Example: [50, 52, 60] gives 52, and [50, 52, 60, 70] gives 56.
                v.size % 2 == 1 -> v[v.size / 2]
                else -> (v[v.size / 2 - 1] + v[v.size / 2]) / 2
            }
        }

        /**
         * Invalid minutes keep their span with NaN levels, so they break segments and gaps.
         */
        fun minutePoint(m: MinuteRecord): SeriesPoint {
            val valid = isValid(m)
            return SeriesPoint(
                startMs = m.startEpochMs,
                endMs = m.startEpochMs + (m.durationSeconds * 1000).roundToLong(),
                laeq = if (valid) m.laeqDb else Double.NaN,
                l10 = if (valid) maxOf(m.l10Db, m.l90Db) else Double.NaN,
                l90 = if (valid) minOf(m.l10Db, m.l90Db) else Double.NaN,
                lafMax = if (valid) m.lafMaxDb else Double.NaN,
                valid = valid,
                calibrated = m.calibrated,
                coverageSeconds = if (valid) m.validSeconds else 0.0,
                recalibrated = m.recalibrated,
            )
        }

        /** One point per clock-hour of the window. */
        fun hourlyPoints(
            w: TimeWindow,
            minutes: List<MinuteRecord>,
            nowMs: Long,
        ): List<SeriesPoint> {
            // Ceiling division. A 36.5 h window gives 37 buckets, and the last is cut at w.endMs
            // below.
            val hours = ((w.endMs - w.startMs + 3_599_999) / 3_600_000L).toInt()

            // Bucket the minutes into their clock-hour first.
            val buckets = Array(hours) { mutableListOf<MinuteRecord>() }
            for (m in minutes) {
                val index = ((m.startEpochMs - w.startMs) / 3_600_000L).toInt()
                if (index in 0 until hours) buckets[index].add(m)
            }
            val out = ArrayList<SeriesPoint>(hours)
            for (index in 0 until hours) {
                val start = w.startMs + index * 3_600_000L
                // Empty hours after "now" chart nothing.
                if (start > nowMs && buckets[index].isEmpty()) break
                val end = min(start + 3_600_000L, w.endMs)
                val valid = buckets[index].filter { isValid(it) }
                if (valid.size < MIN_VALID_MINUTES_PER_HOUR) {
                    out.add(
                        SeriesPoint(start, end, Double.NaN, Double.NaN, Double.NaN, Double.NaN, false,
                            calibrated = buckets[index].all { it.calibrated },
                            coverageSeconds = 0.0,
                            recalibrated = buckets[index].any { it.recalibrated })
                    )
                } else {
                    // Energy mean weighted by valid seconds.
                    val energy = valid.sumOf { 10.0.pow(it.laeqDb / 10.0) * it.validSeconds }
                    val seconds = valid.sumOf { it.validSeconds }.toDouble()
                    out.add(
                        SeriesPoint(
                            startMs = start, endMs = end,
                            laeq = 10.0 * log10(energy / seconds),
                            l90 = valid.minOf { minOf(it.l10Db, it.l90Db) },
                            l10 = valid.maxOf { maxOf(it.l10Db, it.l90Db) },
                            lafMax = valid.maxOf { it.lafMaxDb },
                            valid = true,
                            calibrated = valid.all { it.calibrated },
                            coverageSeconds = seconds,
                            recalibrated = valid.any { it.recalibrated },
                        )
                    )
                }
            }
            return out
        }

        /** Maximal runs of valid points; invalid points or holes over [slackMs] start a new run. */
        fun segments(points: List<SeriesPoint>, slackMs: Long): List<List<SeriesPoint>> {
            val result = mutableListOf<List<SeriesPoint>>()
            var run = mutableListOf<SeriesPoint>()
            for (p in points) {
                if (!p.valid) {
                    if (run.isNotEmpty()) {
                        result.add(run)
                        run = mutableListOf()
                    }
                    continue
                }
                val prev = run.lastOrNull()
                // Only a hole strictly longer than slackMs splits a run.
                if (prev != null && p.startMs - prev.endMs > slackMs) {
                    result.add(run)
                    run = mutableListOf()
                }
                run.add(p)
            }
            if (run.isNotEmpty()) result.add(run)
            return result
        }

        /**
         * Spans of at least [MIN_GAP_MS] between [from] and [to] not covered by [valid], flagged
         * when they start at [from] or run to [to].
         */
        fun gaps(valid: List<Span>, from: Long, to: Long): List<Gap> {
            val sorted = valid.sortedBy { it.startMs }
            val out = mutableListOf<Gap>()
            var cursor = from
            for (s in sorted) {
                if (s.startMs - cursor >= MIN_GAP_MS) {
                    // atWindowStart holds only while nothing has covered time since [from].
                    out.add(Gap(Span(cursor, min(s.startMs, to)), atWindowStart = cursor == from, atDataEnd = false))
                }
                // max keeps the cursor from moving back on overlapping or nested spans.
                cursor = max(cursor, s.endMs)
            }
            if (to - cursor >= MIN_GAP_MS) out.add(Gap(Span(cursor, to), atWindowStart = cursor == from, atDataEnd = true))
            // Drops gaps that clipping to [to] made shorter than MIN_GAP_MS. A cursor past [to]
            // adds no trailing gap at all.
            return out.filter { it.span.durationMs >= MIN_GAP_MS }
        }

        /**
         * Y-axis: 5-dB steps, at least 30 dB tall, clamped to 0..120 dB.
         */
        fun yRange(points: List<SeriesPoint>, events: List<NoiseEvent>): YRange {
            val valid = points.filter { it.valid }
            // Default axis when there is nothing to draw.
            if (valid.isEmpty() && events.isEmpty()) return YRange(20.0, 80.0)

            // Bottom from the series' L90, or from the events' background (else their max) when
            // there is no valid point; top from the series and the event maxima.
            val low = valid.minOfOrNull { it.l90 }
                ?: events.minOf { it.backgroundDb.takeUnless { b -> b.isNaN() } ?: it.lafMaxDb }
            // With only events or only points, the missing side is -inf and drops out of the max.
            val modelMax = valid.maxOfOrNull { max(it.laeq, it.l10) } ?: Double.NEGATIVE_INFINITY
            val eventMax = events.maxOfOrNull { it.lafMaxDb } ?: Double.NEGATIVE_INFINITY
            val high = max(modelMax, eventMax)
            val step = 5.0
            // Always at least one step of margin. Example: L90 42.3 and max 71.8 give 35..80.
            // Levels of 50 and 55 give 45..60, which is raised to 45..75.
            var lo = floor((low - step) / step) * step
            var hi = ceil((high + step) / step) * step
            if (hi - lo < 30) hi = lo + 30
            lo = lo.coerceIn(0.0, 120.0)
            hi = hi.coerceIn(0.0, 120.0)
            // Clamping can shrink the range again. lo 105 gives hi 120 and then lo 90. A negative
            // lo gives 0..30.
            if (hi - lo < 30) {
                if (hi >= 120.0) lo = 90.0 else hi = lo + 30
            }
            return YRange(lo, hi)
        }

        private fun summary(
            data: ChartData,
            minutes: List<MinuteRecord>,
            floored: List<NoiseEvent>,
            highlight: String,
            gaps: List<Gap>,
            axes: Windows,
            validEnd: Long,
        ): WindowSummary {
            val w = data.window
            val valid = minutes.filter { isValid(it) }
            val seconds = valid.sumOf { it.validSeconds }.toDouble()
            val energy = valid.sumOf { 10.0.pow(it.laeqDb / 10.0) * it.validSeconds }
            // Coverage is measured only up to validEnd and clamped to 0..1.
            val spanSeconds = (validEnd - w.startMs) / 1000.0
            return WindowSummary(
                laeqDb = if (seconds > 0) 10.0 * log10(energy / seconds) else Double.NaN,
                eventCount = floored.size,
                highlightCount = floored.count { it.dominantCategory == highlight },
                loudest = floored.maxByOrNull { it.lafMaxDb },
                coverage = if (spanSeconds <= 0) 0.0 else (seconds / spanSeconds).coerceIn(0.0, 1.0),
                gapTexts = if (valid.isEmpty()) emptyList() else gapTexts(data, gaps, valid, axes),
                anyUncalibrated = minutes.any { !it.calibrated },
                eventsPerHour = Dynamics.eventsPerHour(floored.size, seconds),
                // From the window's valid minutes only.
                dynamicsDb = Dynamics.medianSpread(valid),
                anyRecalibrated = minutes.any { it.recalibrated },
                humDb = Dynamics.medianL90(valid),
            )
        }

        /**
         * Texts for the gaps. A gap at a window edge without neighbouring data within
         * [NEIGHBOUR_MS] reads as the start or end of the measurement; every other gap reads as
         * an interruption, extended to the neighbouring data.
         */
        private fun gapTexts(
            data: ChartData,
            gaps: List<Gap>,
            valid: List<MinuteRecord>,
            axes: Windows,
        ): List<String> {
            val w = data.window
            val fmt = TimeFmt(axes.zone, axes.crossesDates(w))
            val out = mutableListOf<String>()
            for (gap in gaps) {
                var a = gap.span.startMs
                var b = gap.span.endMs
                if (gap.atWindowStart) {
                    val prev = data.prevValidEndMs
                    // Data ending within 12 h before the window turns the leading gap into an
                    // interruption starting at that data.
                    if (prev == null || w.startMs - prev > NEIGHBOUR_MS) {
                        out.add("Messung ab ${fmt.hm(valid.first().startEpochMs)}")
                        continue
                    }
                    a = prev
                }
                if (gap.atDataEnd) {
                    val next = data.nextValidStartMs
                    val last = valid.last()
                    // Same end as minutePoint computes.
                    val lastEnd = last.startEpochMs + (last.durationSeconds * 1000).roundToLong()
                    // A trailing gap that stops before the window end ends at "now", because
                    // validEnd was before w.endMs. The measurement is still running, so it reads
                    // as "Messung bis" and is never joined to the next data.
                    if (next == null || next - w.endMs > NEIGHBOUR_MS || gap.span.endMs < w.endMs) {
                        out.add("Messung bis ${fmt.hm(lastEnd)}")
                        continue
                    }
                    b = next
                }
                out.add("unterbrochen ${fmt.hm(a)}–${fmt.hm(b)}")
            }
            return out
        }
    }
}
