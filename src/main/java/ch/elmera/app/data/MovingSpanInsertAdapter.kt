/*
 * Writes one MovingSpanEntity as a new row of moving_spans. An id of 0 gets a database-assigned
 * key, and a duplicate id aborts the insert.
 */
package ch.elmera.app.data

import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class MovingSpanInsertAdapter internal constructor(
  __db: RoomDatabase,
) : EntityInsertionAdapter<MovingSpanEntity>(__db) {
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `moving_spans` (`id`,`start_ms`,`end_ms`) VALUES (nullif(?, 0),?,?)"

  protected override fun bind(statement: SupportSQLiteStatement, entity: MovingSpanEntity) {
    statement.bindLong(1, entity.id)
    statement.bindLong(2, entity.startMs)
    // A null endMs stores the span as open, which is the state that CloseMovingSpansStatement
    // later closes.
    val _tmpEndMs: Long? = entity.endMs
    if (_tmpEndMs == null) {
      statement.bindNull(3)
    } else {
      statement.bindLong(3, _tmpEndMs)
    }
  }
}
