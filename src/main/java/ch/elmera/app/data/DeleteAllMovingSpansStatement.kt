/*
 * Holds one reusable SQL statement that removes every row from the moving_spans table, with no
 * parameters to bind.
 */
package ch.elmera.app.data

import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class DeleteAllMovingSpansStatement internal constructor(
  __db: RoomDatabase,
) : SharedSQLiteStatement(__db) {
  public override fun createQuery(): String = "DELETE FROM moving_spans"
}
