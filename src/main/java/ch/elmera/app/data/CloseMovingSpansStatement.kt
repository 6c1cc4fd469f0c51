/*
 * Closes every open moving span in one shared SQL update by giving each row whose end_ms is null
 * the bound end time.
 */
package ch.elmera.app.data

import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class CloseMovingSpansStatement internal constructor(
  __db: RoomDatabase,
) : SharedSQLiteStatement(__db) {
  /**
   * MAX keeps end_ms at or after start_ms: binding 1000 for a span that starts at 1500 stores
   * 1500.
   */
  public override fun createQuery(): String =
      "UPDATE moving_spans SET end_ms = MAX(?, start_ms) WHERE end_ms IS NULL"
}
