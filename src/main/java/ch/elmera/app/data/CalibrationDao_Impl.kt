/*
 * Implements the calibration DAO on top of DaoSupport. Reads run through its list and flow
 * helpers, and the private calibration mapper turns each cursor row into an entity. Inserts run
 * through an insertion adapter inside a write transaction. Every multi-row read sorts newest first
 * by creation time and then by id, so rows from the same millisecond still sort in a fixed order.
 * The flows observe the calibrations table, so every insert makes them query again.
 */
package ch.elmera.app.data

import android.database.Cursor
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Hand-written implementation of [CalibrationDao] in the style of Room's generated code. It runs
 * its SQL on the columns of the `calibrations` table.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class CalibrationDao_Impl(__db: RoomDatabase) : CalibrationDao {
    private val __support = DaoSupport(__db)

    /**
     * Holds the insert statement; bind fills it for each entity.
     */
    private val __insertCalibration = object : EntityInsertionAdapter<CalibrationEntity>(__db) {
        // nullif(?, 0) turns the default id 0 into NULL, so SQLite assigns a fresh rowid. Any
        // other id is inserted as given, and a duplicate aborts the insert.
        override fun createQuery(): String =
            "INSERT OR ABORT INTO `calibrations` (`id`,`deviceModel`,`audioSource`,`offsetDb`,`method`," +
                "`createdEpochMs`,`createdIso`,`notes`,`referenceDb`,`measuredRawDb`,`stdDevDb`,`durationSeconds`," +
                "`calibratorNominalDb`,`toneFrequencyHz`,`tonality`,`warnings`,`mic`,`mic_label`) " +
                "VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

        // Placeholders are 1-based and follow the column list above, from id at 1 to mic_label at
        // 18.
        override fun bind(statement: SupportSQLiteStatement, entity: CalibrationEntity) {
            statement.bindLong(1, entity.id)
            statement.bindString(2, entity.deviceModel)
            statement.bindString(3, entity.audioSource)
            statement.bindDouble(4, entity.offsetDb)
            statement.bindString(5, entity.method)
            statement.bindLong(6, entity.createdEpochMs)
            statement.bindString(7, entity.createdIso)
            statement.bindString(8, entity.notes)
            // The seven nullable doubles map onto placeholders 9 to 15 in the column order of the
            // insert.
            val optional = listOf(
                entity.referenceDb, entity.measuredRawDb, entity.stdDevDb, entity.durationSeconds,
                entity.calibratorNominalDb, entity.toneFrequencyHz, entity.tonality,
            )
            // Index i runs 0 to 6. For example, stdDevDb at i = 2 binds to placeholder 11, and a
            // null binds SQL NULL instead of a number.
            optional.forEachIndexed { i, v -> if (v == null) statement.bindNull(9 + i) else statement.bindDouble(9 + i, v) }
            statement.bindString(16, entity.warnings)
            statement.bindString(17, entity.mic)
            // The local copy lets the null check smart-cast the label.
            val label = entity.micLabel
            if (label == null) statement.bindNull(18) else statement.bindString(18, label)
        }
    }

    override fun historyFlow(): Flow<List<CalibrationEntity>> =
        __support.flow(TABLES, "SELECT * FROM calibrations ORDER BY createdEpochMs DESC, id DESC", read = ::calibration)

    override suspend fun all(): List<CalibrationEntity> =
        __support.list("SELECT * FROM calibrations ORDER BY createdEpochMs DESC, id DESC", read = ::calibration)

    /**
     * Yields at most one row, or null when the id is unknown.
     */
    override suspend fun byId(id: Long): CalibrationEntity? =
        __support.list("SELECT * FROM calibrations WHERE id = ?", id, read = ::calibration).firstOrNull()

    /**
     * Does not filter on method, so a reset row is returned like any other. Callers decide what a
     * reset means.
     */
    override suspend fun latest(model: String, source: String, mic: String): CalibrationEntity? =
        __support.list(LATEST, model, source, mic, read = ::calibration).firstOrNull()

    /**
     * Emits null while no row matches, and emits again after each insert into calibrations.
     */
    override fun latestFlow(model: String, source: String, mic: String): Flow<CalibrationEntity?> =
        __support.flow(TABLES, LATEST, model, source, mic, read = ::calibration).map { it.firstOrNull() }

    /**
     * Returns the new row's id from the adapter, inside DaoSupport's write transaction.
     */
    override suspend fun insert(c: CalibrationEntity): Long = __support.write { __insertCalibration.insertAndReturnId(c) }

    /**
     * Looks columns up by name, so the table's column order does not matter. mic_label is read
     * under its column name, not the property name.
     */
    private fun calibration(c: Cursor) = CalibrationEntity(
        id = c.long("id"), deviceModel = c.string("deviceModel"), audioSource = c.string("audioSource"),
        offsetDb = c.double("offsetDb"), method = c.string("method"), createdEpochMs = c.long("createdEpochMs"),
        createdIso = c.string("createdIso"), notes = c.string("notes"), referenceDb = c.doubleOrNull("referenceDb"),
        measuredRawDb = c.doubleOrNull("measuredRawDb"), stdDevDb = c.doubleOrNull("stdDevDb"),
        durationSeconds = c.doubleOrNull("durationSeconds"), calibratorNominalDb = c.doubleOrNull("calibratorNominalDb"),
        toneFrequencyHz = c.doubleOrNull("toneFrequencyHz"), tonality = c.doubleOrNull("tonality"),
        warnings = c.string("warnings"), mic = c.string("mic"), micLabel = c.stringOrNull("mic_label"),
    )

    companion object {
        // The tables the flows watch. A query reading another table would need that table listed
        // here too.
        private val TABLES = arrayOf("calibrations")
        // The newest-first order with LIMIT 1 picks the single newest row for the given model,
        // source and mic.
        private const val LATEST = "SELECT * FROM calibrations WHERE deviceModel = ? AND audioSource = ? AND mic = ? " +
            "ORDER BY createdEpochMs DESC, id DESC LIMIT 1"

        // No type converters are needed.
        @JvmStatic
        fun getRequiredConverters(): List<Class<*>> = emptyList()
    }
}
