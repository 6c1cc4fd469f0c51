/*
 * Writes one MinuteEntity as a new row of the minutes table. createQuery lists 34 columns, and
 * bind fills placeholders 1 to 34 in that order. Nullable values become SQL NULL, calibrated
 * becomes 1 or 0, and Int counts are widened to Long. The placeholder order matches
 * MinuteUpdateAdapter's first 34 placeholders, so a column change has to be made in both. OR ABORT
 * makes a duplicate id fail with an error rather than overwrite.
 */
package ch.elmera.app.data

import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class MinuteInsertAdapter internal constructor(
  __db: RoomDatabase,
) : EntityInsertionAdapter<MinuteEntity>(__db) {
  /**
   * nullif(?, 0) maps id 0 to NULL so the database assigns the key. Any nonzero id is kept as
   * given.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `minutes` (`id`,`startEpochMs`,`startIso`,`durationSeconds`,`laeqDb`,`lafMaxDb`,`lafMinDb`,`l1Db`,`l10Db`,`l50Db`,`l90Db`,`eventCount`,`dominantCategory`,`categorySharesJson`,`classifierFrames`,`calibrationId`,`calibrationOffsetDb`,`audioSource`,`calibrated`,`validSeconds`,`coverage`,`clockCorrections`,`orig_laeq_db`,`orig_lafmax_db`,`orig_lafmin_db`,`orig_l1_db`,`orig_l10_db`,`orig_l50_db`,`orig_l90_db`,`recalibrated_from_id`,`recalibration_offset_db`,`local_floor_db`,`wind_event_count`,`mic`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  /**
   * Placeholder numbers are 1-based and match the column list position by position. For example,
   * laeqDb is the fifth column and binds at index 5.
   */
  protected override fun bind(statement: SupportSQLiteStatement, entity: MinuteEntity) {
    statement.bindLong(1, entity.id)
    statement.bindLong(2, entity.startEpochMs)
    statement.bindString(3, entity.startIso)
    statement.bindDouble(4, entity.durationSeconds)
    // The level fields at placeholders 5 to 11 are nullable, so a minute can be stored without
    // them. In that case each binds NULL, not 0.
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
    // eventCount, classifierFrames, clockCorrections and windEventCount are Ints and are widened
    // to Long for binding.
    statement.bindLong(12, entity.eventCount.toLong())
    val _tmpDominantCategory: String? = entity.dominantCategory
    if (_tmpDominantCategory == null) {
      statement.bindNull(13)
    } else {
      statement.bindString(13, _tmpDominantCategory)
    }
    // categorySharesJson is non-null text. Unlike dominantCategory, it is bound without a null
    // check.
    statement.bindString(14, entity.categorySharesJson)
    statement.bindLong(15, entity.classifierFrames.toLong())
    val _tmpCalibrationId: Long? = entity.calibrationId
    if (_tmpCalibrationId == null) {
      statement.bindNull(16)
    } else {
      statement.bindLong(16, _tmpCalibrationId)
    }
    // calibrationOffsetDb is a non-null Double, whereas recalibrationOffsetDb at placeholder 31
    // may be NULL.
    statement.bindDouble(17, entity.calibrationOffsetDb)
    statement.bindString(18, entity.audioSource)
    // calibrated is encoded as 1 for true and 0 for false.
    statement.bindLong(19, if (entity.calibrated) 1L else 0L)
    statement.bindDouble(20, entity.validSeconds)
    statement.bindDouble(21, entity.coverage)
    statement.bindLong(22, entity.clockCorrections.toLong())
    // The orig_ columns, placeholders 23 to 29, mirror the seven level fields in order and are
    // each nullable.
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
    // recalibratedFromId binds as text or NULL.
    val _tmpRecalibratedFromId: String? = entity.recalibratedFromId
    if (_tmpRecalibratedFromId == null) {
      statement.bindNull(30)
    } else {
      statement.bindString(30, _tmpRecalibratedFromId)
    }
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
    // windEventCount is non-null and is always written as an integer.
    statement.bindLong(33, entity.windEventCount.toLong())
    // mic is the 34th and final value, so the column count and the placeholder count both stop at
    // 34.
    statement.bindString(34, entity.mic)
  }
}
