package ch.elmera.dsp

import kotlin.math.log10
import kotlin.math.pow

/**
 * Rolls minute records and noise events up into one numeric [MeasurementSummary] per
 * [MeasurementSpan].
 *
 * ## L_Aeq aggregation
 *
 * Minutes are re-aggregated in the energy domain, each weighted by its
 * [MinuteRecord.validSeconds]:
 *
 *   total = 10 · log10( Σᵢ(wᵢ · 10^(LAeqᵢ/10)) / Σᵢ wᵢ )
 *
 * (This is not a mean of dB values.)
 *
 * ## Category shares
 *
 * Each minute's shares are weighted by its `validSeconds` and divided by the total seconds of
 * the minutes that carry any shares at all, giving the time-weighted span-wide share.
 *
 * ## Inclusion rules
 *
 * - A minute participates in aggregation when [MinuteRecord.coverage] reaches
 *   [MIN_MINUTE_COVERAGE] and its L_Aeq is not NaN. The minutes of the span excluded here are
 *   counted in [MeasurementSummary.excludedMinutes].
 * - An event counts toward the span's event figures only when it
 *   [NoiseEvent.reachesFloor] the receiver's floor. Wind-flagged events are then split out
 *   ([NoiseEvent.wind]): reported apart, never folded into the event count or the
 *   noisiest-event figures, and they don't count as strong events. Wind is a property of an
 *   event, not a minute, so there is no minute-coverage floor on events.
 *
 * ## Quality passthroughs
 *
 * The data-quality figures ride along on the summary, computed by [Dynamics]:
 * [MeasurementSummary.eventsPerHour] over observed time, the median [MeasurementSummary.dynamicsDb]
 * and [MeasurementSummary.humDb], [MeasurementSummary.anyRecalibrated] if any minute of the span
 * was recalibrated, and [MeasurementSummary.humLimitDb] when the span's minutes mostly sit at the
 * given noise floor.
 *
 * ## Determinism
 *
 * Floating-point accumulation is order-dependent, so bit-identical results require each
 * span's records in a deterministic order — which is why [summarizeAll] carves spans out of
 * one up-front sort. Iteration order is preserved everywhere (LinkedHashMap, stable sorts);
 * never depend on hash iteration order.
 */
object MeasurementSummarizer {

    /** Minutes below this covered fraction are excluded from aggregation. */
    const val MIN_MINUTE_COVERAGE = 0.5

    /**
     * An event counts as strong when its LAFmax lies at least this many dB above its
     * background level.
     */
    const val STRONG_MARGIN_DB = 15.0

    fun summarize(
        span: MeasurementSpan,
        minutes: List<MinuteRecord>,
        events: List<NoiseEvent>,
        eventMinLevelDb: Double = Double.NEGATIVE_INFINITY,
        noiseFloor: NoiseFloor.Limit? = null,
    ): MeasurementSummary {
        val spanMinutes = minutes.filter { span.contains(it.startEpochMs) }
        // A single NaN level would turn energySum into NaN for the whole span, so such minutes are
        // dropped here.
        val aggregated = spanMinutes.filter { it.coverage >= MIN_MINUTE_COVERAGE && !it.laeqDb.isNaN() }
        // Only events in the span that reach the receiver's floor count.
        val spanEvents = events
            .filter { span.contains(it.startEpochMs) && it.reachesFloor(eventMinLevelDb) }
        // Wind events are split out; everything below counts the remaining events only.
        val (windEvents, spanEvents0) = spanEvents.partition { it.wind }

        var energySum = 0.0
        var weightSum = 0.0
        val catSums = LinkedHashMap<String, Double>()
        var classifiedSeconds = 0.0

        for (m in aggregated) {
            energySum += m.validSeconds * 10.0.pow(m.laeqDb / 10.0)
            weightSum += m.validSeconds
            if (m.categoryShares.isNotEmpty()) {
                classifiedSeconds += m.validSeconds
                for ((label, share) in m.categoryShares) {
                    catSums[label] = (catSums[label] ?: 0.0) + share * m.validSeconds
                }
            }
        }

        // Worked example: 60 s at 60 dB and 60 s at 70 dB give (10^6 + 10^7)/2 = 5.5·10^6, so
        // about 67.4 dB rather than 65. With no weight, the result is NaN.
        val laeq = if (weightSum > 0.0) 10.0 * log10(energySum / weightSum) else Double.NaN
        // Dividing by classifiedSeconds rather than weightSum keeps minutes without shares from
        // diluting the result. A label at 1.0 over 60 s, plus 60 s unclassified, stays at 1.0.
        val shares = if (classifiedSeconds > 0.0) catSums.mapValues { (_, s) -> s / classifiedSeconds } else emptyMap()

        val eventCount = spanEvents0.size
        // The comparison is inclusive, so a margin of exactly 15 dB counts as strong.
        val strongCount = spanEvents0.count { it.lafMaxDb >= it.backgroundDb + STRONG_MARGIN_DB }
        // Events without a dominant category are counted together under "n/a".
        val dominantCounts = spanEvents0
            .groupingBy { it.dominantCategory ?: "n/a" }
            .eachCount()
        // maxByOrNull keeps the first maximum on ties.
        val noisiest = spanEvents0.maxByOrNull { it.lafMaxDb }

        // The isNotEmpty guard matters because all() is true on an empty list.
        val calibrated = aggregated.isNotEmpty() && aggregated.all { it.calibrated }
        // anyRecalibrated looks at every span minute, including excluded ones. Spread and L90 use
        // only the aggregated minutes.
        return MeasurementSummary(
            span = span,
            laeqDb = laeq,
            measuredSeconds = weightSum,
            eventCount = eventCount,
            strongEventCount = strongCount,
            categoryShares = shares,
            eventsByCategory = dominantCounts,
            loudestEvent = noisiest,
            allCalibrated = calibrated,
            excludedMinutes = spanMinutes.size - aggregated.size,
            eventsPerHour = Dynamics.eventsPerHour(spanEvents0.size, weightSum),
            dynamicsDb = Dynamics.medianSpread(aggregated),
            anyRecalibrated = spanMinutes.any { it.recalibrated },
            humDb = Dynamics.medianL90(aggregated),
            windEventCount = windEvents.size,
            // The floor is reported only when the span's minutes mostly sit at it.
            humLimitDb = noiseFloor?.takeIf { it.mostlyAtFloor(spanMinutes) }?.limitDb,
        )
    }

    /**
     * Summarizes every span, newest first. The caller's lists are sorted once, keeping each
     * span's record order deterministic and therefore bit-for-bit reproducible.
     */
    fun summarizeAll(
        spans: List<MeasurementSpan>,
        minutes: List<MinuteRecord>,
        events: List<NoiseEvent>,
        eventMinLevelDb: Double = Double.NEGATIVE_INFINITY,
        noiseFloor: NoiseFloor.Limit? = null,
    ): List<MeasurementSummary> {
        // sortedBy is stable, so records with equal stamps keep the caller's relative order.
        val sortedMinutes = minutes.sortedBy { it.startEpochMs }
        val sortedEvents = events.sortedBy { it.startEpochMs }
        return spans.sortedByDescending { it.startMs }.map { s ->
            // Spans are half-open [start, end), so the slices partition the arrays: an event
            // on a shared boundary lands only in the span that owns that instant.
            summarize(s,
                slice(sortedMinutes, s) { it.startEpochMs },
                slice(sortedEvents, s) { it.startEpochMs },
                eventMinLevelDb, noiseFloor)
        }
    }

    /** The [sorted]-order range of entries whose [start] stamp lies in span [s]. */
    private fun <T> slice(
        sorted: List<T>,
        s: MeasurementSpan,
        start: (T) -> Long,
    ): List<T> {
        val from = lowerBound(sorted, s.startMs, start)
        // If endMs precedes startMs, until would fall below from and subList would throw; clamping
        // gives an empty slice instead.
        val until = lowerBound(sorted, s.endMs, start).coerceAtLeast(from)
        return sorted.subList(from, until)
    }

    /** First index whose [start] stamp is ≥ [t] ([sorted] must be ordered by [start]). */
    private fun <T> lowerBound(sorted: List<T>, t: Long, start: (T) -> Long): Int {
        // hi starts at size, so the result is size when every stamp is below t.
        var lo = 0
        var hi = sorted.size
        while (lo < hi) {
            // ushr treats the sum as unsigned, so the midpoint stays correct even if lo + hi
            // overflows Int.
            val mid = (lo + hi) ushr 1
            // The strict < leaves entries stamped exactly t at or after lo, so a slice includes
            // startMs and excludes endMs.
            if (start(sorted[mid]) < t) lo = mid + 1 else hi = mid
        }
        return lo
    }
}
