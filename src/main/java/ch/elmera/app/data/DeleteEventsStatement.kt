/*
 * Holds a reusable Room statement that removes every row of the events table, with no condition.
 */
package ch.elmera.app.data

import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement

class DeleteEventsStatement internal constructor(database: RoomDatabase) : SharedSQLiteStatement(database) {
    public override fun createQuery(): String = "DELETE FROM events"
}
