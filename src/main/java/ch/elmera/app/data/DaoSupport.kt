/*
 * Wraps a RoomDatabase for the DAO classes. rows runs a raw query and maps every row. list and
 * scalar run it as suspend calls, while flow and scalarFlow run it as flows that query again
 * whenever a named table changes. write wraps a block in a transaction, and update builds on write
 * for shared statements. The Cursor extensions at the end look columns up by name.
 */
package ch.elmera.app.data

import android.database.Cursor
import androidx.room.CoroutinesRoom
import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement
import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteStatement
import java.util.concurrent.Callable
import kotlinx.coroutines.flow.Flow

/** The query and write plumbing the hand-written DAO implementations share. */
internal class DaoSupport(private val db: RoomDatabase) {
    /** Runs [sql] with [args] bound by position and reads every row with [read]. */
    fun <T> rows(sql: String, args: Array<Any?>, read: (Cursor) -> T): List<T> =
        db.query(SimpleSQLiteQuery(sql, args), null).use { c ->
            ArrayList<T>(c.count).apply { while (c.moveToNext()) add(read(c)) }
        }

    /**
     * Runs outside a transaction. The varargs are copied into an array and bound by position.
     */
    suspend fun <T> list(sql: String, vararg args: Any?, read: (Cursor) -> T): List<T> =
        CoroutinesRoom.execute(db, false, Callable { rows(sql, arrayOf(*args), read) })

    /**
     * The flow only re-runs when one of tables is invalidated. Leave a table the SQL reads out of
     * tables and the flow goes stale.
     */
    fun <T> flow(tables: Array<String>, sql: String, vararg args: Any?, read: (Cursor) -> T): Flow<List<T>> =
        CoroutinesRoom.createFlow(db, false, tables, Callable { rows(sql, arrayOf(*args), read) })

    /** First column of the first row, null when there is none or it is NULL. */
    fun <T> scalarFlow(tables: Array<String>, sql: String, vararg args: Any?, read: (Cursor) -> T): Flow<T?> =
        CoroutinesRoom.createFlow(db, false, tables, Callable { first(sql, arrayOf(*args), read) })

    /**
     * The suspend counterpart of scalarFlow.
     */
    suspend fun <T> scalar(sql: String, vararg args: Any?, read: (Cursor) -> T): T? =
        CoroutinesRoom.execute(db, false, Callable { first(sql, arrayOf(*args), read) })

    /**
     * An aggregate such as MAX over no rows still returns one row holding NULL. The isNull check
     * turns that into null, and firstOrNull covers an empty result.
     */
    private fun <T> first(sql: String, args: Array<Any?>, read: (Cursor) -> T): T? =
        rows(sql, args) { c -> if (c.isNull(0)) null else read(c) }.firstOrNull()

    /** Runs [block] in a write transaction. */
    suspend fun <T> write(block: () -> T): T = CoroutinesRoom.execute(db, true, Callable {
        db.beginTransaction()
        try {
            // Marked successful only after block returns. If block throws, endTransaction rolls
            // the changes back.
            block().also { db.setTransactionSuccessful() }
        } finally {
            // Always ends the transaction, whether block succeeded or threw.
            db.endTransaction()
        }
    })

    /** Binds with [bind], runs the shared statement and returns the changed row count. */
    suspend fun update(statement: SharedSQLiteStatement, bind: SupportSQLiteStatement.() -> Unit): Int = write {
        // Uses the shared statement inside write's transaction. The finally block hands it back
        // even when execution throws.
        val stmt = statement.acquire()
        try {
            stmt.bind()
            // Returns the number of rows the statement changed.
            stmt.executeUpdateDelete()
        } finally {
            statement.release(stmt)
        }
    }
}

/**
 * Throws when the cursor has no column with that name.
 */
internal fun Cursor.col(name: String) = getColumnIndexOrThrow(this, name)
internal fun Cursor.long(name: String) = getLong(col(name))
internal fun Cursor.int(name: String) = getInt(col(name))
internal fun Cursor.double(name: String) = getDouble(col(name))
/**
 * The non-null return type fails on a NULL column, so nullable columns need stringOrNull.
 */
internal fun Cursor.string(name: String): String = getString(col(name))
/**
 * Any non-zero integer reads as true.
 */
internal fun Cursor.bool(name: String) = getInt(col(name)) != 0
/**
 * The OrNull readers test isNull first, because the plain getters do not report a NULL.
 */
internal fun Cursor.longOrNull(name: String) = col(name).let { if (isNull(it)) null else getLong(it) }
internal fun Cursor.intOrNull(name: String) = col(name).let { if (isNull(it)) null else getInt(it) }
internal fun Cursor.doubleOrNull(name: String) = col(name).let { if (isNull(it)) null else getDouble(it) }
internal fun Cursor.stringOrNull(name: String): String? = col(name).let { if (isNull(it)) null else getString(it) }
