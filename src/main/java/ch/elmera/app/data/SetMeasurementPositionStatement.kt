/*
 * Sets the position fields of one open measurement matched by start_ms.
 */
package ch.elmera.app.data

import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class SetMeasurementPositionStatement internal constructor(
  __db: RoomDatabase,
) : SharedSQLiteStatement(__db) {
  /**
   * Bind order is cell, point_e, point_n, sigma_m, start_ms. A row that already has point_e, is
   * closed, or has unterwegs set is left unchanged, so repeat calls change nothing.
   */
  public override fun createQuery(): String =
      "UPDATE measurements SET cell = ?, point_e = ?, point_n = ?, sigma_m = ? WHERE start_ms = ? AND end_ms IS NULL AND point_e IS NULL AND unterwegs = 0"
}
