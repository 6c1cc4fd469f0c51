package ch.elmera.app.upload

import ch.elmera.app.data.MeasurementEntity
import ch.elmera.app.data.MovingSpanEntity
import ch.elmera.app.data.sharedPoint
import ch.elmera.dsp.MeasurementSplitter
import ch.elmera.dsp.geo.LocationNoise.Point

/**
 * Resolves the place of a point in time from a snapshot of measurements and
 * moving spans. Built once from the given lists; each query looks the owner
 * up by start time.
 */
class PlaceIndex(
    measurements: List<MeasurementEntity>,
    moving: List<MovingSpanEntity> = emptyList(),
) {
    // Parallel arrays sorted by start, then id.
    private val sorted: List<MeasurementEntity> =
        measurements.sortedWith(compareBy({ it.startMs }, { it.id }))
    /**
     * starts holds the same order as sorted, so the index from ownerIndex is valid for both sorted
     * and points.
     */
    private val starts: LongArray = LongArray(sorted.size) { sorted[it].startMs }
    private val points: Array<Point?> = Array(sorted.size) { sorted[it].sharedPoint() }
    private val spans: List<MovingSpanEntity> = moving.sortedBy { it.startMs }

    /**
     * Last non-null point in start order; null when there are no measurements or none has a point.
     */
    val latest: Point? = points.lastOrNull { it != null }

    fun pointAt(t: Long): Point? = pointAt(t, 0L)

    /**
     * The point a record occupying epoch-wall-ms [[t], [t] + [durationMs]) may
     * take. Null before the first measurement, after the owning measurement has
     * ended, or while on the move.
     */
    fun pointAt(t: Long, durationMs: Long): Point? {
        val owner = MeasurementSplitter.ownerIndex(starts, t)
        if (owner < 0) return null
        val row = sorted[owner]
        // A null end leaves the measurement open, so it owns t until the next start.
        row.endMs?.let { if (t >= it) return null }
        // Being on the move overrides the owner's point, even inside its time range.
        if (moving(t, durationMs)) return null
        return points[owner]
    }

    /**
     * Whether any moving span overlaps `[t, t + max(durationMs, 1))`. A span
     * without an end counts as still ongoing.
     */
    fun moving(t: Long, durationMs: Long): Boolean {
        val first = t
        // A zero or negative duration still tests a 1 ms window: t=1000, durationMs=0 checks
        // [1000, 1001).
        val last = t + Math.max(durationMs, 1L)
        return spans.any { s ->
            s.startMs < last && (s.endMs == null || s.endMs > first)
        }
    }
}
