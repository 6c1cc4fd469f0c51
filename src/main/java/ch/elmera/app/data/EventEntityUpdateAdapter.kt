/*
 * Writes an EventEntity back over its existing row in the events table. Room takes the SQL from
 * createQuery and calls bind to fill its 33 placeholders from one entity before each run.
 * Placeholders 1 to 32 follow the SET list column by column, and the 33rd is the id in the WHERE
 * clause. Nullable fields become SQL NULL, the two booleans become 1 or 0, and numbers that are
 * not already long or double are widened to fit the long and double binds.
 */
package ch.elmera.app.data

import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement

class EventEntityUpdateAdapter internal constructor(database: RoomDatabase) : EntityDeletionOrUpdateAdapter<EventEntity>(database) {
    /**
     * UPDATE OR ABORT makes SQLite abort and undo this one statement if it would break a
     * constraint, such as a duplicate id; the column order here must match the indexes used in
     * bind.
     */
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `events` SET `id` = ?,`startEpochMs` = ?,`startIso` = ?,`durationSeconds` = ?,`lafMaxDb` = ?,`selDb` = ?,`backgroundDb` = ?,`thresholdDb` = ?,`dominantCategory` = ?,`dominantScore` = ?,`topLabelsJson` = ?,`classifierFrames` = ?,`calibrationId` = ?,`audioSource` = ?,`calibrated` = ?,`min_level_db` = ?,`orig_lafmax_db` = ?,`orig_sel_db` = ?,`orig_background_db` = ?,`recalibrated_from_id` = ?,`recalibration_offset_db` = ?,`local_floor_db` = ?,`excess_db` = ?,`rise_s` = ?,`decay_s` = ?,`jaggedness` = ?,`mid_band_rise_db` = ?,`lf_share` = ?,`lf_flutter_db` = ?,`wind` = ?,`shape` = ?,`mic` = ? WHERE `id` = ?"

    /**
     * Indexes are 1-based and positional, so adding or removing a column means renumbering every
     * later binding, including the trailing WHERE id at 33, or values land in the wrong columns.
     */
    protected override fun bind(statement: SupportSQLiteStatement, entity: EventEntity) {
        // The id is bound twice: here for the SET clause, which rewrites the key with its own
        // value, and again at 33 to pick the row.
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.startEpochMs)
        statement.bindString(3, entity.startIso)
        statement.bindDouble(4, entity.durationSeconds)
        statement.bindDouble(5, entity.lafMaxDb)
        statement.bindDouble(6, entity.selDb)
        statement.bindDouble(7, entity.backgroundDb)
        statement.bindDouble(8, entity.thresholdDb)
        // Each nullable field is read once into a local and bound with bindNull when absent,
        // because the typed bind calls take non-null values; the same pattern repeats for every
        // optional column below.
        val _tmpDominantCategory: String? = entity.dominantCategory
        if (_tmpDominantCategory == null) {
            statement.bindNull(9)
        } else {
            statement.bindString(9, _tmpDominantCategory)
        }
        // dominantScore and, below, classifierFrames are widened to the double and long that the
        // statement's bind calls accept.
        statement.bindDouble(10, entity.dominantScore.toDouble())
        statement.bindString(11, entity.topLabelsJson)
        statement.bindLong(12, entity.classifierFrames.toLong())
        val _tmpCalibrationId: Long? = entity.calibrationId
        if (_tmpCalibrationId == null) {
            statement.bindNull(13)
        } else {
            statement.bindLong(13, _tmpCalibrationId)
        }
        statement.bindString(14, entity.audioSource)
        // SQLite has no boolean type, so calibrated is stored as an integer: true binds 1, false
        // binds 0.
        statement.bindLong(15, if (entity.calibrated) 1L else 0L)
        val _tmpMinLevelDb: Double? = entity.minLevelDb
        if (_tmpMinLevelDb == null) {
            statement.bindNull(16)
        } else {
            statement.bindDouble(16, _tmpMinLevelDb)
        }
        val _tmpOrigLafMaxDb: Double? = entity.origLafMaxDb
        if (_tmpOrigLafMaxDb == null) {
            statement.bindNull(17)
        } else {
            statement.bindDouble(17, _tmpOrigLafMaxDb)
        }
        val _tmpOrigSelDb: Double? = entity.origSelDb
        if (_tmpOrigSelDb == null) {
            statement.bindNull(18)
        } else {
            statement.bindDouble(18, _tmpOrigSelDb)
        }
        val _tmpOrigBackgroundDb: Double? = entity.origBackgroundDb
        if (_tmpOrigBackgroundDb == null) {
            statement.bindNull(19)
        } else {
            statement.bindDouble(19, _tmpOrigBackgroundDb)
        }
        val _tmpRecalibratedFromId: String? = entity.recalibratedFromId
        if (_tmpRecalibratedFromId == null) {
            statement.bindNull(20)
        } else {
            statement.bindString(20, _tmpRecalibratedFromId)
        }
        val _tmpRecalibrationOffsetDb: Double? = entity.recalibrationOffsetDb
        if (_tmpRecalibrationOffsetDb == null) {
            statement.bindNull(21)
        } else {
            statement.bindDouble(21, _tmpRecalibrationOffsetDb)
        }
        val _tmpLocalFloorDb: Double? = entity.localFloorDb
        if (_tmpLocalFloorDb == null) {
            statement.bindNull(22)
        } else {
            statement.bindDouble(22, _tmpLocalFloorDb)
        }
        val _tmpExcessDb: Double? = entity.excessDb
        if (_tmpExcessDb == null) {
            statement.bindNull(23)
        } else {
            statement.bindDouble(23, _tmpExcessDb)
        }
        val _tmpRiseS: Double? = entity.riseS
        if (_tmpRiseS == null) {
            statement.bindNull(24)
        } else {
            statement.bindDouble(24, _tmpRiseS)
        }
        val _tmpDecayS: Double? = entity.decayS
        if (_tmpDecayS == null) {
            statement.bindNull(25)
        } else {
            statement.bindDouble(25, _tmpDecayS)
        }
        val _tmpJaggedness: Double? = entity.jaggedness
        if (_tmpJaggedness == null) {
            statement.bindNull(26)
        } else {
            statement.bindDouble(26, _tmpJaggedness)
        }
        val _tmpMidBandRiseDb: Double? = entity.midBandRiseDb
        if (_tmpMidBandRiseDb == null) {
            statement.bindNull(27)
        } else {
            statement.bindDouble(27, _tmpMidBandRiseDb)
        }
        val _tmpLfShare: Double? = entity.lfShare
        if (_tmpLfShare == null) {
            statement.bindNull(28)
        } else {
            statement.bindDouble(28, _tmpLfShare)
        }
        val _tmpLfFlutterDb: Double? = entity.lfFlutterDb
        if (_tmpLfFlutterDb == null) {
            statement.bindNull(29)
        } else {
            statement.bindDouble(29, _tmpLfFlutterDb)
        }
        // wind uses the same 1/0 encoding as calibrated.
        statement.bindLong(30, if (entity.wind) 1L else 0L)
        val _tmpShape: String? = entity.shape
        if (_tmpShape == null) {
            statement.bindNull(31)
        } else {
            statement.bindString(31, _tmpShape)
        }
        statement.bindString(32, entity.mic)
        // Binds the WHERE key; if no row in events has this id, the update changes zero rows and
        // SQLite reports no error.
        statement.bindLong(33, entity.id)
    }
}
