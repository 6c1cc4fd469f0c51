/*
 * Rewrites an existing minutes row in full from a MinuteEntity, matching on id. Placeholders 1 to
 * 34 set every column in the same order and with the same null and boolean handling as
 * MinuteInsertAdapter. Placeholder 35 is the id used in the WHERE clause. Room's update handle
 * reports how many rows changed, so an entity whose id is absent changes nothing instead of
 * inserting a row. OR ABORT makes a constraint violation fail the statement.
 */
package ch.elmera.app.data

import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class MinuteUpdateAdapter internal constructor(
  __db: RoomDatabase,
) : EntityDeletionOrUpdateAdapter<MinuteEntity>(__db) {
  /**
   * The SET list includes id, but the same entity.id is bound to both id and the WHERE clause, so
   * the key stays the same. There is no nullif here, so an id of 0 matches only a row whose id is
   * 0.
   */
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `minutes` SET `id` = ?,`startEpochMs` = ?,`startIso` = ?,`durationSeconds` = ?,`laeqDb` = ?,`lafMaxDb` = ?,`lafMinDb` = ?,`l1Db` = ?,`l10Db` = ?,`l50Db` = ?,`l90Db` = ?,`eventCount` = ?,`dominantCategory` = ?,`categorySharesJson` = ?,`classifierFrames` = ?,`calibrationId` = ?,`calibrationOffsetDb` = ?,`audioSource` = ?,`calibrated` = ?,`validSeconds` = ?,`coverage` = ?,`clockCorrections` = ?,`orig_laeq_db` = ?,`orig_lafmax_db` = ?,`orig_lafmin_db` = ?,`orig_l1_db` = ?,`orig_l10_db` = ?,`orig_l50_db` = ?,`orig_l90_db` = ?,`recalibrated_from_id` = ?,`recalibration_offset_db` = ?,`local_floor_db` = ?,`wind_event_count` = ?,`mic` = ? WHERE `id` = ?"

  /**
   * The bind order must match the SET order. For example, laeqDb is the fifth assignment and binds
   * at index 5.
   */
  protected override fun bind(statement: SupportSQLiteStatement, entity: MinuteEntity) {
    // This first id is the new value for the id column, while the id at index 35 selects the row.
    statement.bindLong(1, entity.id)
    statement.bindLong(2, entity.startEpochMs)
    statement.bindString(3, entity.startIso)
    statement.bindDouble(4, entity.durationSeconds)
    // A null level binds NULL and so clears any stored value rather than keeping it.
    val _tmpLaeqDb: Double? = entity.laeqDb
    if (_tmpLaeqDb == null) {
      statement.bindNull(5)
    } else {
      statement.bindDouble(5, _tmpLaeqDb)
    }
    val _tmpLafMaxDb: Double? = entity.lafMaxDb
    if (_tmpLafMaxDb == null) {
      statement.bindNull(6)
    } else {
      statement.bindDouble(6, _tmpLafMaxDb)
    }
    val _tmpLafMinDb: Double? = entity.lafMinDb
    if (_tmpLafMinDb == null) {
      statement.bindNull(7)
    } else {
      statement.bindDouble(7, _tmpLafMinDb)
    }
    val _tmpL1Db: Double? = entity.l1Db
    if (_tmpL1Db == null) {
      statement.bindNull(8)
    } else {
      statement.bindDouble(8, _tmpL1Db)
    }
    val _tmpL10Db: Double? = entity.l10Db
    if (_tmpL10Db == null) {
      statement.bindNull(9)
    } else {
      statement.bindDouble(9, _tmpL10Db)
    }
    val _tmpL50Db: Double? = entity.l50Db
    if (_tmpL50Db == null) {
      statement.bindNull(10)
    } else {
      statement.bindDouble(10, _tmpL50Db)
    }
    val _tmpL90Db: Double? = entity.l90Db
    if (_tmpL90Db == null) {
      statement.bindNull(11)
    } else {
      statement.bindDouble(11, _tmpL90Db)
    }
    // Int counts are widened to Long because integer binds take Long.
    statement.bindLong(12, entity.eventCount.toLong())
    val _tmpDominantCategory: String? = entity.dominantCategory
    if (_tmpDominantCategory == null) {
      statement.bindNull(13)
    } else {
      statement.bindString(13, _tmpDominantCategory)
    }
    statement.bindString(14, entity.categorySharesJson)
    statement.bindLong(15, entity.classifierFrames.toLong())
    // A null calibrationId clears the stored calibration reference.
    val _tmpCalibrationId: Long? = entity.calibrationId
    if (_tmpCalibrationId == null) {
      statement.bindNull(16)
    } else {
      statement.bindLong(16, _tmpCalibrationId)
    }
    statement.bindDouble(17, entity.calibrationOffsetDb)
    statement.bindString(18, entity.audioSource)
    // calibrated is written as 1 or 0.
    statement.bindLong(19, if (entity.calibrated) 1L else 0L)
    statement.bindDouble(20, entity.validSeconds)
    statement.bindDouble(21, entity.coverage)
    statement.bindLong(22, entity.clockCorrections.toLong())
    // Placeholders 23 to 29 overwrite the orig_ columns. A null entity field erases the old value.
    val _tmpOrigLaeqDb: Double? = entity.origLaeqDb
    if (_tmpOrigLaeqDb == null) {
      statement.bindNull(23)
    } else {
      statement.bindDouble(23, _tmpOrigLaeqDb)
    }
    val _tmpOrigLafMaxDb: Double? = entity.origLafMaxDb
    if (_tmpOrigLafMaxDb == null) {
      statement.bindNull(24)
    } else {
      statement.bindDouble(24, _tmpOrigLafMaxDb)
    }
    val _tmpOrigLafMinDb: Double? = entity.origLafMinDb
    if (_tmpOrigLafMinDb == null) {
      statement.bindNull(25)
    } else {
      statement.bindDouble(25, _tmpOrigLafMinDb)
    }
    val _tmpOrigL1Db: Double? = entity.origL1Db
    if (_tmpOrigL1Db == null) {
      statement.bindNull(26)
    } else {
      statement.bindDouble(26, _tmpOrigL1Db)
    }
    val _tmpOrigL10Db: Double? = entity.origL10Db
    if (_tmpOrigL10Db == null) {
      statement.bindNull(27)
    } else {
      statement.bindDouble(27, _tmpOrigL10Db)
    }
    val _tmpOrigL50Db: Double? = entity.origL50Db
    if (_tmpOrigL50Db == null) {
      statement.bindNull(28)
    } else {
      statement.bindDouble(28, _tmpOrigL50Db)
    }
    val _tmpOrigL90Db: Double? = entity.origL90Db
    if (_tmpOrigL90Db == null) {
      statement.bindNull(29)
    } else {
      statement.bindDouble(29, _tmpOrigL90Db)
    }
    val _tmpRecalibratedFromId: String? = entity.recalibratedFromId
    if (_tmpRecalibratedFromId == null) {
      statement.bindNull(30)
    } else {
      statement.bindString(30, _tmpRecalibratedFromId)
    }
    // A null recalibrationOffsetDb binds NULL and replaces whatever offset the row held.
    val _tmpRecalibrationOffsetDb: Double? = entity.recalibrationOffsetDb
    if (_tmpRecalibrationOffsetDb == null) {
      statement.bindNull(31)
    } else {
      statement.bindDouble(31, _tmpRecalibrationOffsetDb)
    }
    val _tmpLocalFloorDb: Double? = entity.localFloorDb
    if (_tmpLocalFloorDb == null) {
      statement.bindNull(32)
    } else {
      statement.bindDouble(32, _tmpLocalFloorDb)
    }
    // windEventCount and mic are non-null and fill the last SET placeholders, 33 and 34.
    statement.bindLong(33, entity.windEventCount.toLong())
    statement.bindString(34, entity.mic)
    // Index 35 feeds WHERE `id` = ?. Leaving it unbound would match no row, so the update would
    // change nothing.
    statement.bindLong(35, entity.id)
  }
}
