/*
 * Writes one MeasurementEntity as a new row of the measurements table. Eight columns are bound in
 * list order. An id of 0 gets a database-assigned key, nullable fields bind NULL, and a
 * conflicting row aborts the insert.
 */
package ch.elmera.app.data

import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class MeasurementInsertAdapter internal constructor(
  __db: RoomDatabase,
) : EntityInsertionAdapter<MeasurementEntity>(__db) {
  /**
   * A null end_ms marks a measurement as open, which SetMeasurementPositionStatement relies on
   * when it matches rows.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `measurements` (`id`,`start_ms`,`end_ms`,`cell`,`point_e`,`point_n`,`sigma_m`,`unterwegs`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

  protected override fun bind(statement: SupportSQLiteStatement, entity: MeasurementEntity) {
    statement.bindLong(1, entity.id)
    statement.bindLong(2, entity.startMs)
    val _tmpEndMs: Long? = entity.endMs
    if (_tmpEndMs == null) {
      statement.bindNull(3)
    } else {
      statement.bindLong(3, _tmpEndMs)
    }
    val _tmpCell: String? = entity.cell
    if (_tmpCell == null) {
      statement.bindNull(4)
    } else {
      statement.bindString(4, _tmpCell)
    }
    // pointE, pointN and sigmaM are nullable Ints. Each is widened to Long, and null binds SQL
    // NULL.
    val _tmpPointE: Int? = entity.pointE
    if (_tmpPointE == null) {
      statement.bindNull(5)
    } else {
      statement.bindLong(5, _tmpPointE.toLong())
    }
    val _tmpPointN: Int? = entity.pointN
    if (_tmpPointN == null) {
      statement.bindNull(6)
    } else {
      statement.bindLong(6, _tmpPointN.toLong())
    }
    val _tmpSigmaM: Int? = entity.sigmaM
    if (_tmpSigmaM == null) {
      statement.bindNull(7)
    } else {
      statement.bindLong(7, _tmpSigmaM.toLong())
    }
    // unterwegs is stored as 1 or 0. SetMeasurementPositionStatement only touches rows where it is
    // 0.
    statement.bindLong(8, if (entity.unterwegs) 1L else 0L)
  }
}
