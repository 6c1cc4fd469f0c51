package ch.elmera.app.upload

import ch.elmera.app.service.LiveEvent

/**
 * The live upload cadence: a full rolling-window republish happens at most
 * every 2 minutes while recording, and a qualifying event may trigger one
 * extra run 30 s after it ends, with a 30 s floor between runs and
 * exponential backoff when rate limited. Pure logic: the caller feeds it
 * clock reads and outcomes.
 */
class LiveUploadPlan(pointMs: Long) {

    enum class Kind { FULL, EVENTS }

    /** What the clock should arm next; [atMs] may already be past (= run now). */
    data class Run(val atMs: Long, val kind: Kind)

    enum class Result { OK, RATE_LIMITED, FAILED }

    /** Current backoff level (0 = no slowdown). */
    val backOffLevel get() = level

    private var nextFullAtMs: Long = pointMs + FIRST_AFTER_POINT_MS
    private var eventDueAtMs: Long? = null
    /**
     * Far below any clock read yet clear of overflow, so lastRunAtMs + MIN_GAP_MS never wraps and
     * the gap floor cannot bind before the first run.
     */
    private var lastRunAtMs: Long = Long.MIN_VALUE / 4
    private var level = 0
    private var slowUntilMs: Long = Long.MIN_VALUE / 4

    /** A finished map event ending at [endMs]. */
    fun onEvent(endMs: Long) {
        if (endMs <= 0 || level > 0) return // backoff mutes event triggers too
        // Example: the event ends at 100 000 and the last run was at 120 000, so it is due at 150
        // 000 because the gap floor wins.
        val due = maxOf(endMs + EVENT_DELAY_MS, lastRunAtMs + MIN_GAP_MS)
        // Several events before a run coalesce into the earliest due time.
        eventDueAtMs = eventDueAtMs?.let { minOf(it, due) } ?: due
    }

    /** Timing only. */
    fun next(): Run {
        val event = eventDueAtMs
        if (event == null) return Run(nextFullAtMs, Kind.FULL)
        // An extra runs alone only if it leaves 30 s before the full run. With the event due at
        // 200 000 and the full run at 220 000, this arms FULL at 200 000.
        return if (event + EVENT_DELAY_MS <= nextFullAtMs) {
            Run(event, Kind.EVENTS)
        } else {
            Run(minOf(event, nextFullAtMs), Kind.FULL) // would be a full run anyway soon
        }
    }

    /** @param run what actually ran; all clock reads from one injected `now` */
    fun done(run: Run, result: Result, nowMs: Long) {
        // Set for every result, so the 30 s floor also applies after failures.
        lastRunAtMs = nowMs
        when (result) {
            Result.RATE_LIMITED -> {
                level = minOf(level + 1, MAX_LEVEL)
                slowUntilMs = nowMs + SLOW_FOR_MS // re-up the lease
                eventDueAtMs = null
                nextFullAtMs = nowMs + fullInterval()
            }
            Result.FAILED -> {
                // No lease to re-up — but honour the backoff level we already
                // hold instead of hammering again in 30 s.
                eventDueAtMs = null
                nextFullAtMs = nowMs + fullInterval()
            }
            Result.OK -> {
                // Decays only once the hold has expired, then re-arms it, so the level drops by at
                // most one per hour of OK runs.
                if (level > 0 && nowMs >= slowUntilMs) {
                    level -= 1
                    slowUntilMs = nowMs + SLOW_FOR_MS
                }
                eventDueAtMs = null
                nextFullAtMs = if (run.kind == Kind.FULL) {
                    nowMs + fullInterval()
                } else {
                    // Extras buy the event, not a free full republish right
                    // after; keep one MIN_GAP so a dense second stays coalesced.
                    maxOf(nextFullAtMs, nowMs + EVENT_DELAY_MS)
                }
            }
        }
    }

    private fun fullInterval() = MINUTES_EVERY_MS shl level // 120 s → 240 → 480 → 960

    companion object {
        /** First upload no sooner than this after the point is recorded. */
        const val FIRST_AFTER_POINT_MS = 30_000L
        const val MINUTES_EVERY_MS = 120_000L
        const val EVENT_DELAY_MS = 30_000L
        const val MIN_GAP_MS = 30_000L
        /** How long a backoff level holds after a rate limit before it may decay. */
        const val SLOW_FOR_MS = 60L * 60_000L
        const val MAX_LEVEL = 3

        /** Whether [e] is a map event that should trigger an extra run. */
        fun triggers(e: LiveEvent?) = e != null && Payloads.isMapEvent(e)
    }
}
