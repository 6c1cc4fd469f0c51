/*
 * Holds a reusable statement that sets end_ms on the measurements row; the first placeholder is
 * the new end, the second the id.
 */
package ch.elmera.app.data

import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement

class UpdateMeasurementEndStatement internal constructor(database: RoomDatabase) : SharedSQLiteStatement(database) {
    public override fun createQuery(): String = "UPDATE measurements SET end_ms = ? WHERE id = ?"
}
