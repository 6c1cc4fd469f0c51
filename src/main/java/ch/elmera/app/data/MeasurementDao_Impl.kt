/*
 * Implements the measurement DAO on a Room database by routing every call through one shared
 * DaoSupport helper. Inserts and batch updates run inside __support.write with a dedicated
 * adapter. The fixed UPDATE and DELETE statements go through __support.update, whose lambda binds
 * the positional placeholders. Reads go through list, scalar, flow or scalarFlow together with a
 * Cursor mapper, and the flow variants are also given the tables their query reads. The three
 * private mappers read columns by name, so they must stay in step with the column names that the
 * schema migrations create.
 */
package ch.elmera.app.data

import android.database.Cursor
import androidx.room.RoomDatabase
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Hand-written implementation of [MeasurementDao] in the style of Room's generated code. */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class MeasurementDao_Impl(__db: RoomDatabase) : MeasurementDao {
    /**
     * The single helper that every DAO method below goes through; the adapters and statements are
     * built on the same database.
     */
    private val __support = DaoSupport(__db)
    /**
     * Each adapter and statement field is used by exactly one DAO method.
     */
    private val __insertMinute = MinuteInsertAdapter(__db)
    private val __insertEvent = EventInsertAdapter(__db)
    private val __insertMeasurement = MeasurementInsertAdapter(__db)
    private val __insertMovingSpan = MovingSpanInsertAdapter(__db)
    private val __updateMinute = MinuteUpdateAdapter(__db)
    private val __updateEvent = EventEntityUpdateAdapter(__db)
    private val __endMeasurement = UpdateMeasurementEndStatement(__db)
    private val __closeMovingSpans = CloseMovingSpansStatement(__db)
    private val __setPosition = SetMeasurementPositionStatement(__db)
    private val __deleteMinutes = DeleteMinutesStatement(__db)
    private val __deleteEvents = DeleteEventsStatement(__db)
    private val __deleteMeasurements = DeleteAllMeasurementsStatement(__db)
    private val __deleteMovingSpans = DeleteAllMovingSpansStatement(__db)

    /**
     * The insert returns the new row id that insertAndReturnId yields, passed out through write.
     */
    override suspend fun insertMinute(m: MinuteEntity): Long = __support.write { __insertMinute.insertAndReturnId(m) }
    override suspend fun insertEvent(e: EventEntity): Long = __support.write { __insertEvent.insertAndReturnId(e) }
    override suspend fun insertMeasurement(m: MeasurementEntity): Long =
        __support.write { __insertMeasurement.insertAndReturnId(m) }
    override suspend fun insertMovingSpan(s: MovingSpanEntity): Long =
        __support.write { __insertMovingSpan.insertAndReturnId(s) }
    /**
     * The whole list goes to handleMultiple inside a single write call rather than one call per
     * row.
     */
    override suspend fun updateMinutes(rows: List<MinuteEntity>) { __support.write { __updateMinute.handleMultiple(rows) } }
    override suspend fun updateEvents(rows: List<EventEntity>) { __support.write { __updateEvent.handleMultiple(rows) } }

    override suspend fun endMeasurement(id: Long, endMs: Long) {
        // Placeholders are bound by position: 1 gets endMs and 2 gets id, so this order must match
        // the statement's SQL.
        __support.update(__endMeasurement) { bindLong(1, endMs); bindLong(2, id) }
    }

    /**
     * Returns the Int that update yields for this statement.
     */
    override suspend fun endMovingSpans(endMs: Long): Int = __support.update(__closeMovingSpans) { bindLong(1, endMs) }

    override suspend fun attachPoint(startMs: Long, cell: String, e: Int, n: Int, sigmaM: Int): Int =
        __support.update(__setPosition) {
            // Ints are widened to Long because bindLong is the integer binder; cell, e and n take
            // placeholders 1 to 3.
            bindString(1, cell); bindLong(2, e.toLong()); bindLong(3, n.toLong())
            // sigmaM takes placeholder 4 and startMs is bound last, at placeholder 5.
            bindLong(4, sigmaM.toLong()); bindLong(5, startMs)
        }

    /**
     * The delete statements take no parameters, so the bind lambdas are empty.
     */
    override suspend fun clearMinutes() { __support.update(__deleteMinutes) {} }
    override suspend fun clearEvents() { __support.update(__deleteEvents) {} }
    override suspend fun clearMeasurements() { __support.update(__deleteMeasurements) {} }
    override suspend fun clearMovingSpans() { __support.update(__deleteMovingSpans) {} }

    override fun minutesFlow(): Flow<List<MinuteEntity>> =
        __support.flow(MINUTES, "SELECT * FROM minutes ORDER BY startEpochMs", read = ::minute)

    override fun eventsFlow(): Flow<List<EventEntity>> =
        __support.flow(EVENTS, "SELECT * FROM events ORDER BY startEpochMs", read = ::event)

    /**
     * The limit is bound to the single placeholder, and DESC returns the newest events first.
     */
    override fun recentEvents(limit: Int): Flow<List<EventEntity>> =
        __support.flow(EVENTS, "SELECT * FROM events ORDER BY startEpochMs DESC LIMIT ?", limit, read = ::event)

    /**
     * The range is half-open, from fromMs up to but not including toMs, so adjacent windows such
     * as 0 to 60000 and 60000 to 120000 never both return a minute starting at 60000.
     */
    override fun minutesBetween(fromMs: Long, toMs: Long): Flow<List<MinuteEntity>> = __support.flow(
        MINUTES, "SELECT * FROM minutes WHERE startEpochMs >= ? AND startEpochMs < ? ORDER BY startEpochMs",
        fromMs, toMs, read = ::minute,
    )

    override fun eventsBetween(fromMs: Long, toMs: Long): Flow<List<EventEntity>> = __support.flow(
        EVENTS, "SELECT * FROM events WHERE startEpochMs >= ? AND startEpochMs < ? ORDER BY startEpochMs",
        fromMs, toMs, read = ::event,
    )

    /**
     * A minute's end is computed in SQL as start plus durationSeconds times 1000, cast to an
     * integer; for example a start of 1000 with 59.5 s gives 60500. Only minutes with coverage of
     * at least 0.5 and a non-null laeqDb count here.
     */
    override fun lastValidEndBefore(t: Long): Flow<Long?> = __support.scalarFlow(
        MINUTES,
        "SELECT MAX(startEpochMs + CAST(durationSeconds * 1000 AS INTEGER)) FROM minutes " +
            "WHERE startEpochMs < ? AND coverage >= 0.5 AND laeqDb IS NOT NULL",
        t,
    ) { it.getLong(0) }

    /**
     * Uses the same validity filter, but this compares the start with >= t, while
     * lastValidEndBefore uses a strict < t.
     */
    override fun firstValidStartAfter(t: Long): Flow<Long?> = __support.scalarFlow(
        MINUTES, "SELECT MIN(startEpochMs) FROM minutes WHERE startEpochMs >= ? AND coverage >= 0.5 AND laeqDb IS NOT NULL",
        t,
    ) { it.getLong(0) }

    /**
     * Both counts go through count, so they emit 0 when the query yields no row.
     */
    override fun minuteCount(): Flow<Int> = count(MINUTES, "SELECT COUNT(*) FROM minutes")
    override fun eventCount(): Flow<Int> = count(EVENTS, "SELECT COUNT(*) FROM events")

    override suspend fun allMinutes(): List<MinuteEntity> =
        __support.list("SELECT * FROM minutes ORDER BY startEpochMs", read = ::minute)

    override suspend fun allEvents(): List<EventEntity> =
        __support.list("SELECT * FROM events ORDER BY startEpochMs", read = ::event)

    /**
     * The id breaks ties between measurements that share a start_ms, which keeps the order stable.
     */
    override fun measurementsFlow(): Flow<List<MeasurementEntity>> =
        __support.flow(MEASUREMENTS, "SELECT * FROM measurements ORDER BY start_ms, id", read = ::measurement)

    override suspend fun allMeasurements(): List<MeasurementEntity> =
        __support.list("SELECT * FROM measurements ORDER BY start_ms, id", read = ::measurement)

    override suspend fun allMovingSpans(): List<MovingSpanEntity> =
        __support.list("SELECT * FROM moving_spans ORDER BY start_ms") {
            // end_ms is read as nullable because a span stays open until endMovingSpans sets it.
            MovingSpanEntity(it.long("id"), it.long("start_ms"), it.longOrNull("end_ms"))
        }

    /**
     * A measurement counts as open while end_ms is NULL; endMeasurement is the write that fills it
     * in.
     */
    override suspend fun openMeasurements(): List<MeasurementEntity> =
        __support.list("SELECT * FROM measurements WHERE end_ms IS NULL", read = ::measurement)

    /**
     * Uses the same end expression as lastValidEndBefore, but with no coverage or LAeq filter and
     * a half-open window from fromMs to toMs.
     */
    override suspend fun lastMinuteEnd(fromMs: Long, toMs: Long): Long? = __support.scalar(
        "SELECT MAX(startEpochMs + CAST(durationSeconds * 1000 AS INTEGER)) FROM minutes " +
            "WHERE startEpochMs >= ? AND startEpochMs < ?",
        fromMs, toMs,
    ) { it.getLong(0) }

    /**
     * Picks the newest measurement that has a position (point_e set) and unterwegs = 0. A start_ms
     * tie is broken by the higher id, and the result is null when no row qualifies.
     */
    override suspend fun latestSharedMeasurement(): MeasurementEntity? = __support.list(
        "SELECT * FROM measurements WHERE point_e IS NOT NULL AND unterwegs = 0 ORDER BY start_ms DESC, id DESC LIMIT 1",
        read = ::measurement,
    ).firstOrNull()

    /**
     * Falls back to 0 when scalar yields null.
     */
    override suspend fun noiseFloorMinuteCount(source: String): Int =
        __support.scalar(NoiseFloorSql.COUNT, source) { it.getInt(0) } ?: 0

    /**
     * source and offset are bound in that order to the placeholders of NoiseFloorSql.RAW_L90_AT.
     */
    override suspend fun noiseFloorRawL90At(source: String, offset: Int): Double? =
        __support.scalar(NoiseFloorSql.RAW_L90_AT, source, offset) { it.getDouble(0) }

    /**
     * Returns at most limit rows whose start lies strictly after afterMs, ordered by start and
     * then id.
     */
    override suspend fun minutesAfter(afterMs: Long, limit: Int): List<MinuteEntity> = __support.list(
        "SELECT * FROM minutes WHERE startEpochMs > ? ORDER BY startEpochMs, id LIMIT ?", afterMs, limit, read = ::minute,
    )

    override suspend fun eventsAfter(afterMs: Long, limit: Int): List<EventEntity> = __support.list(
        "SELECT * FROM events WHERE startEpochMs > ? ORDER BY startEpochMs, id LIMIT ?", afterMs, limit, read = ::event,
    )

    /**
     * The three arguments are bound in the order source, mic, calibrationId to the placeholders of
     * RecalibrationSql.SCOPE, and the four recal queries share this order.
     */
    override suspend fun recalMinutes(source: String, mic: String, calibrationId: Long): List<MinuteEntity> =
        __support.list("SELECT * FROM minutes WHERE " + RecalibrationSql.SCOPE, source, mic, calibrationId, read = ::minute)

    override suspend fun recalEvents(source: String, mic: String, calibrationId: Long): List<EventEntity> =
        __support.list("SELECT * FROM events WHERE " + RecalibrationSql.SCOPE, source, mic, calibrationId, read = ::event)

    override fun recalMinuteCount(source: String, mic: String, calibrationId: Long): Flow<Int> =
        count(MINUTES, "SELECT COUNT(*) FROM minutes WHERE " + RecalibrationSql.SCOPE, source, mic, calibrationId)

    override fun recalEventCount(source: String, mic: String, calibrationId: Long): Flow<Int> =
        count(EVENTS, "SELECT COUNT(*) FROM events WHERE " + RecalibrationSql.SCOPE, source, mic, calibrationId)

    /**
     * The query yields a list of one-column rows read as Int; the first element is the count, and
     * 0 stands in when the list is empty.
     */
    private fun count(tables: Array<String>, sql: String, vararg args: Any?): Flow<Int> =
        __support.flow(tables, sql, *args) { it.getInt(0) }.map { it.firstOrNull() ?: 0 }

    /**
     * Columns from the first schema are camelCase, while those added by later migrations are
     * snake_case (orig_laeq_db, wind_event_count, mic). Each string passed here must match the
     * column exactly.
     */
    private fun minute(c: Cursor) = MinuteEntity(
        id = c.long("id"), startEpochMs = c.long("startEpochMs"), startIso = c.string("startIso"),
        durationSeconds = c.double("durationSeconds"), laeqDb = c.doubleOrNull("laeqDb"),
        lafMaxDb = c.doubleOrNull("lafMaxDb"), lafMinDb = c.doubleOrNull("lafMinDb"), l1Db = c.doubleOrNull("l1Db"),
        l10Db = c.doubleOrNull("l10Db"), l50Db = c.doubleOrNull("l50Db"), l90Db = c.doubleOrNull("l90Db"),
        eventCount = c.int("eventCount"), dominantCategory = c.stringOrNull("dominantCategory"),
        categorySharesJson = c.string("categorySharesJson"), classifierFrames = c.int("classifierFrames"),
        calibrationId = c.longOrNull("calibrationId"), calibrationOffsetDb = c.double("calibrationOffsetDb"),
        audioSource = c.string("audioSource"), calibrated = c.bool("calibrated"),
        validSeconds = c.double("validSeconds"), coverage = c.double("coverage"),
        clockCorrections = c.int("clockCorrections"), origLaeqDb = c.doubleOrNull("orig_laeq_db"),
        origLafMaxDb = c.doubleOrNull("orig_lafmax_db"), origLafMinDb = c.doubleOrNull("orig_lafmin_db"),
        origL1Db = c.doubleOrNull("orig_l1_db"), origL10Db = c.doubleOrNull("orig_l10_db"),
        origL50Db = c.doubleOrNull("orig_l50_db"), origL90Db = c.doubleOrNull("orig_l90_db"),
        recalibratedFromId = c.stringOrNull("recalibrated_from_id"),
        recalibrationOffsetDb = c.doubleOrNull("recalibration_offset_db"),
        localFloorDb = c.doubleOrNull("local_floor_db"), windEventCount = c.int("wind_event_count"),
        mic = c.string("mic"),
    )

    /**
     * Unlike the minute mapper, lafMaxDb is read as non-null here, and the feature columns added
     * by migration 4 to 5 are all nullable.
     */
    private fun event(c: Cursor) = EventEntity(
        id = c.long("id"), startEpochMs = c.long("startEpochMs"), startIso = c.string("startIso"),
        durationSeconds = c.double("durationSeconds"), lafMaxDb = c.double("lafMaxDb"), selDb = c.double("selDb"),
        backgroundDb = c.double("backgroundDb"), thresholdDb = c.double("thresholdDb"),
        dominantCategory = c.stringOrNull("dominantCategory"), dominantScore = c.double("dominantScore"),
        topLabelsJson = c.string("topLabelsJson"), classifierFrames = c.int("classifierFrames"),
        calibrationId = c.longOrNull("calibrationId"), audioSource = c.string("audioSource"),
        calibrated = c.bool("calibrated"), minLevelDb = c.doubleOrNull("min_level_db"),
        origLafMaxDb = c.doubleOrNull("orig_lafmax_db"), origSelDb = c.doubleOrNull("orig_sel_db"),
        origBackgroundDb = c.doubleOrNull("orig_background_db"),
        recalibratedFromId = c.stringOrNull("recalibrated_from_id"),
        recalibrationOffsetDb = c.doubleOrNull("recalibration_offset_db"),
        localFloorDb = c.doubleOrNull("local_floor_db"), excessDb = c.doubleOrNull("excess_db"),
        riseS = c.doubleOrNull("rise_s"), decayS = c.doubleOrNull("decay_s"), jaggedness = c.doubleOrNull("jaggedness"),
        midBandRiseDb = c.doubleOrNull("mid_band_rise_db"), lfShare = c.doubleOrNull("lf_share"),
        lfFlutterDb = c.doubleOrNull("lf_flutter_db"), wind = c.bool("wind"), shape = c.stringOrNull("shape"),
        mic = c.string("mic"),
    )

    /**
     * cell, point_e, point_n and sigma_m stay null until attachPoint writes a position.
     */
    private fun measurement(c: Cursor) = MeasurementEntity(
        id = c.long("id"), startMs = c.long("start_ms"), endMs = c.longOrNull("end_ms"),
        cell = c.stringOrNull("cell"), pointE = c.intOrNull("point_e"), pointN = c.intOrNull("point_n"),
        sigmaM = c.intOrNull("sigma_m"), unterwegs = c.bool("unterwegs"),
    )

    companion object {
        // These one-table arrays tell flow and scalarFlow which table each query reads.
        private val MINUTES = arrayOf("minutes")
        private val EVENTS = arrayOf("events")
        private val MEASUREMENTS = arrayOf("measurements")

        // Room's generated DAOs expose this static method; the empty list declares that no type
        // converters are required.
        @JvmStatic
        fun getRequiredConverters(): List<Class<*>> = emptyList()
    }
}
