package ch.elmera.app.data

import ch.elmera.dsp.MeasurementSpan
import ch.elmera.dsp.MeasurementSplitter

/**
 * Derives the displayed measurement list from stored sessions + their minutes, at read time.
 *
 *  - A session with NO minutes is dropped (an empty marker, filtered from the view).
 *  - A session without a stored `endMs` ends at max(minute.endEpochMs) for the session.
 *  - The running session uses nowMs as its live end; `isRunning` is true for it.
 *
 * Uses the splitter ([MeasurementSplitter.ownerIndex]) so the assignment is consistent.
 * [rows] are sorted by (startMs, id) first; [minutes] as (startEpochMs, endEpochMs).
 */
object MeasurementList {

    fun resolve(
        rows: List<MeasurementEntity>,
        minutes: List<Pair<Long, Long>>,
        nowMs: Long,
        running: Boolean,
    ): List<Measurement> {
        // No sessions means nothing can own a minute.
        if (rows.isEmpty()) return emptyList()
        // Sorting by id as well gives sessions with equal starts a fixed order, so owner indices
        // stay stable.
        val ordered = rows.sortedWith(compareBy({ it.startMs }, { it.id }))
        val starts = LongArray(ordered.size) { ordered[it].startMs }
        // MIN_VALUE is a placeholder. It only remains for sessions without minutes, and those are
        // dropped unless live.
        val maxMinuteEnd = LongArray(ordered.size) { Long.MIN_VALUE }
        val hasMinutes = IntArray(ordered.size)

        for ((ms, endEpochMs) in minutes) {
            val idx = MeasurementSplitter.ownerIndex(starts, ms)
            // A negative index means no session owns this minute, so it is skipped.
            if (idx < 0) continue
            hasMinutes[idx]++                // count minutes per session (drop empty sessions)
            if (endEpochMs > maxMinuteEnd[idx]) maxMinuteEnd[idx] = endEpochMs
        }

        val result = ArrayList<Measurement>(ordered.size)
        for ((i, s) in ordered.withIndex()) {
            // Only the last session, still open, can be live while recording runs.
            val live = running && s.endMs == null && i == ordered.lastIndex
            if (hasMinutes[i] == 0 && !live) continue          // empty marker session → dropped
            val endMs = when {
                s.endMs != null -> s.endMs
                live -> nowMs                                // running session → live end
                else -> maxMinuteEnd[i]                      // derived at read time
            }
            result += Measurement(
                id = s.id,
                span = MeasurementSpan(s.startMs, maxOf(endMs, s.startMs + 1)), // clamp: end > start
                point = s.sharedPoint(),
                isRunning = live,
            )
        }
        return result
    }
}
