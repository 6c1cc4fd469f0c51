package ch.elmera.dsp

/**
 * Teilt Minuten in Messungen: nur eine Lücke über [maxGapMs] (Standard 10 Minuten) öffnet eine
 * neue Messung, kürzere halten sie offen.
 *
 * [minutes]: (startMs, Dauer in s) der Minuten, beliebig sortiert.
 */
object MeasurementSplitter {
    const val MAX_GAP_MS = 600_000L

    fun split(
        minutes: List<Pair<Long, Double>>,
        maxGapMs: Long = MAX_GAP_MS,
    ): List<MeasurementSpan> {
        if (minutes.isEmpty()) return emptyList()
        val sorted = minutes.sortedBy { it.first }
        val spans = ArrayList<MeasurementSpan>()
        var start = sorted[0].first
        // Max-Endzeit des offenen Spans, da Minuten überlappen können; die Lücke wird gegen
        // dieses Spanende gemessen.
        var end = endOf(sorted[0])
        for (i in 1 until sorted.size) {
            val m = sorted[i]
            // A gap of exactly maxGapMs keeps the measurement open.
            if (m.first - end > maxGapMs) {
                spans += MeasurementSpan(start, end)
                start = m.first
            }
            end = maxOf(end, endOf(m))
        }
        spans += MeasurementSpan(start, end)
        return spans
    }

    /**
     * Each minute counts for at least 1 ms, so a zero duration still extends the span. Durations
     * round to whole ms, so 59.9996 s gives 60000.
     */
    private fun endOf(m: Pair<Long, Double>): Long =
        m.first + maxOf(1L, Math.round(m.second * 1000))

    /**
     * Index des letzten Spans, dessen Start ≤ [t] + 5 s ist; -1, wenn es keinen gibt.
     * [starts] muss aufsteigend sortiert sein.
     */
    fun ownerIndex(
        starts: LongArray,
        t: Long,
    ): Int {
        // letzter Span mit start ≤ t+5s.
        var lo = 0
        var hi = starts.size
        // Because of the tolerance, a time up to 5 s before a span's start is already assigned to
        // that span.
        val key = t + START_TOLERANCE_MS
        while (lo < hi) {
            // ushr keeps the midpoint correct even if lo + hi overflows Int.
            val mid = (lo + hi) ushr 1
            if (starts[mid] <= key) lo = mid + 1 else hi = mid
        }
        // lo is the first start above key, so lo - 1 is the last start at or below it. If starts
        // are equal, the later index wins.
        val by = lo - 1
        if (by < 0) return -1
        return by
    }

    const val START_TOLERANCE_MS = 5_000L
}
