/*
 * Declares, for Room, the queries over minutes, events, measurements and moving spans. The Flow
 * methods emit again when their tables change, while the suspend methods run once. Time windows
 * are half-open, from fromMs inclusive to toMs exclusive. A valid minute has coverage of at least
 * 0.5 and a level. minutesAfter and eventsAfter page forward from a marker of the last start sent.
 * The recalibration scope and the noise-floor queries come from shared SQL constants, so a count
 * and the rows it counts use the same condition.
 */
package ch.elmera.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/** Minutes, events, measurements and moving spans. */
@Dao
interface MeasurementDao {
    /**
     * Each insert returns the new row id.
     */
    @Insert suspend fun insertMinute(m: MinuteEntity): Long
    @Insert suspend fun insertEvent(e: EventEntity): Long
    @Insert suspend fun insertMeasurement(m: MeasurementEntity): Long
    @Insert suspend fun insertMovingSpan(s: MovingSpanEntity): Long
    /**
     * Updates match rows by primary key.
     */
    @Update suspend fun updateMinutes(rows: List<MinuteEntity>)
    @Update suspend fun updateEvents(rows: List<EventEntity>)

    @Query("UPDATE measurements SET end_ms = :endMs WHERE id = :id")
    suspend fun endMeasurement(id: Long, endMs: Long)

    /**
     * Closes every open span at once. MAX keeps the end from falling before the start: a span
     * starting at 1000 closed with 900 ends at 1000. Returns how many spans were closed.
     */
    @Query("UPDATE moving_spans SET end_ms = MAX(:endMs, start_ms) WHERE end_ms IS NULL")
    suspend fun endMovingSpans(endMs: Long): Int

    /**
     * Matches only the still-open measurement with that start that has no point yet and is not
     * unterwegs. A second call matches nothing and returns 0, so a point is set at most once.
     */
    @Query("UPDATE measurements SET cell = :cell, point_e = :e, point_n = :n, sigma_m = :sigmaM WHERE start_ms = :startMs AND end_ms IS NULL AND point_e IS NULL AND unterwegs = 0")
    suspend fun attachPoint(startMs: Long, cell: String, e: Int, n: Int, sigmaM: Int): Int

    /**
     * Each table is cleared by its own call, with no shared transaction between them.
     */
    @Query("DELETE FROM minutes") suspend fun clearMinutes()
    @Query("DELETE FROM events") suspend fun clearEvents()
    @Query("DELETE FROM measurements") suspend fun clearMeasurements()
    @Query("DELETE FROM moving_spans") suspend fun clearMovingSpans()

    @Query("SELECT * FROM minutes ORDER BY startEpochMs")
    fun minutesFlow(): Flow<List<MinuteEntity>>

    @Query("SELECT * FROM events ORDER BY startEpochMs")
    fun eventsFlow(): Flow<List<EventEntity>>

    /**
     * Newest first, at most limit events.
     */
    @Query("SELECT * FROM events ORDER BY startEpochMs DESC LIMIT :limit")
    fun recentEvents(limit: Int): Flow<List<EventEntity>>

    /**
     * A minute starting exactly at toMs belongs to the next window.
     */
    @Query("SELECT * FROM minutes WHERE startEpochMs >= :fromMs AND startEpochMs < :toMs ORDER BY startEpochMs")
    fun minutesBetween(fromMs: Long, toMs: Long): Flow<List<MinuteEntity>>

    @Query("SELECT * FROM events WHERE startEpochMs >= :fromMs AND startEpochMs < :toMs ORDER BY startEpochMs")
    fun eventsBetween(fromMs: Long, toMs: Long): Flow<List<EventEntity>>

    /** End of the last valid minute (coverage ≥ 0.5, with a level) that starts before [t]. */
    @Query("SELECT MAX(startEpochMs + CAST(durationSeconds * 1000 AS INTEGER)) FROM minutes WHERE startEpochMs < :t AND coverage >= 0.5 AND laeqDb IS NOT NULL")
    fun lastValidEndBefore(t: Long): Flow<Long?>

    /** Start of the first valid minute at or after [t]. */
    @Query("SELECT MIN(startEpochMs) FROM minutes WHERE startEpochMs >= :t AND coverage >= 0.5 AND laeqDb IS NOT NULL")
    fun firstValidStartAfter(t: Long): Flow<Long?>

    /**
     * Counts that emit again on every change to their table.
     */
    @Query("SELECT COUNT(*) FROM minutes") fun minuteCount(): Flow<Int>
    @Query("SELECT COUNT(*) FROM events") fun eventCount(): Flow<Int>
    @Query("SELECT * FROM minutes ORDER BY startEpochMs") suspend fun allMinutes(): List<MinuteEntity>
    @Query("SELECT * FROM events ORDER BY startEpochMs") suspend fun allEvents(): List<EventEntity>

    /**
     * Ordered by start, with id breaking ties between measurements that start in the same
     * millisecond.
     */
    @Query("SELECT * FROM measurements ORDER BY start_ms, id")
    fun measurementsFlow(): Flow<List<MeasurementEntity>>

    @Query("SELECT * FROM measurements ORDER BY start_ms, id")
    suspend fun allMeasurements(): List<MeasurementEntity>

    @Query("SELECT * FROM moving_spans ORDER BY start_ms")
    suspend fun allMovingSpans(): List<MovingSpanEntity>

    /**
     * Open measurements are those without an end time.
     */
    @Query("SELECT * FROM measurements WHERE end_ms IS NULL")
    suspend fun openMeasurements(): List<MeasurementEntity>

    /**
     * The end is the start plus the duration cast to whole milliseconds, so 59.9996 s from 60000
     * ends at 119999. Returns null when the window holds no minute.
     */
    @Query("SELECT MAX(startEpochMs + CAST(durationSeconds * 1000 AS INTEGER)) FROM minutes WHERE startEpochMs >= :fromMs AND startEpochMs < :toMs")
    suspend fun lastMinuteEnd(fromMs: Long, toMs: Long): Long?

    @Query("SELECT * FROM measurements WHERE point_e IS NOT NULL AND unterwegs = 0 ORDER BY start_ms DESC, id DESC LIMIT 1")
    suspend fun latestSharedMeasurement(): MeasurementEntity?

    @Query(NoiseFloorSql.COUNT)
    suspend fun noiseFloorMinuteCount(source: String): Int

    /**
     * Returns null when the query yields no row.
     */
    @Query(NoiseFloorSql.RAW_L90_AT)
    suspend fun noiseFloorRawL90At(source: String, offset: Int): Double?

    /** Strictly after [afterMs]: the marker is the last start sent. */
    @Query("SELECT * FROM minutes WHERE startEpochMs > :afterMs ORDER BY startEpochMs, id LIMIT :limit")
    suspend fun minutesAfter(afterMs: Long, limit: Int): List<MinuteEntity>

    /**
     * Mirrors minutesAfter for events: a page of at most limit rows, ordered by start and then id.
     */
    @Query("SELECT * FROM events WHERE startEpochMs > :afterMs ORDER BY startEpochMs, id LIMIT :limit")
    suspend fun eventsAfter(afterMs: Long, limit: Int): List<EventEntity>

    /**
     * Selects the minutes that fall within the recalibration scope for the given source, mic and
     * calibration id.
     */
    @Query("SELECT * FROM minutes WHERE " + RecalibrationSql.SCOPE)
    suspend fun recalMinutes(source: String, mic: String, calibrationId: Long): List<MinuteEntity>

    @Query("SELECT * FROM events WHERE " + RecalibrationSql.SCOPE)
    suspend fun recalEvents(source: String, mic: String, calibrationId: Long): List<EventEntity>

    /**
     * Counts under the same scope as recalMinutes, so the count matches the rows it would return.
     */
    @Query("SELECT COUNT(*) FROM minutes WHERE " + RecalibrationSql.SCOPE)
    fun recalMinuteCount(source: String, mic: String, calibrationId: Long): Flow<Int>

    @Query("SELECT COUNT(*) FROM events WHERE " + RecalibrationSql.SCOPE)
    fun recalEventCount(source: String, mic: String, calibrationId: Long): Flow<Int>
}
