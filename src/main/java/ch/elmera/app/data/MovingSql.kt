package ch.elmera.app.data

/**
 * The shared "this recording minute touched no moving span" predicate.
 * A recording minute (alias `m`) covers [startEpochMs, startEpochMs +
 * max(durationSeconds*1000, 1)), and a span (alias `s`) [start_ms, end_ms)
 * (end_ms NULL = open, the device is moving right now) touches the minute
 * when it overlaps that window.
 */
object MovingSql {
    /**
     * A zero-length minute still gets a 1 ms window. Bounds are strict, so a span ending exactly
     * at the minute's start doesn't touch it.
     */
    const val MINUTE_NOT_MOVING =
        "NOT EXISTS (SELECT 1 FROM moving_spans AS s " +
            "WHERE s.start_ms < m.startEpochMs + MAX(CAST(m.durationSeconds * 1000 AS INTEGER), 1) " +
            "AND (s.end_ms IS NULL OR s.end_ms > m.startEpochMs))"
}
