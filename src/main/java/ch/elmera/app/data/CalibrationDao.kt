package ch.elmera.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/** Accessor for the list of stored recording-device calibrations. */
@Dao
interface CalibrationDao {

    /** All calibrations, newest first, observed live. */
    @Query("SELECT * FROM calibrations ORDER BY created_at DESC")
    fun historyFlow(): Flow<List<CalibrationEntity>>

    /** All calibrations, newest first. */
    @Query("SELECT * FROM calibrations ORDER BY created_at DESC")
    suspend fun all(): List<CalibrationEntity>

    /** Fetches one calibration by id. */
    @Query("SELECT * FROM calibrations WHERE id = :id")
    suspend fun byId(id: Long): CalibrationEntity?

    /** Most-recent calibration for the given model, source and mic. */
    @Query("SELECT * FROM calibrations WHERE mic_model = :model AND setup_label = :source AND coupling_label = :mic ORDER BY created_at DESC LIMIT 1")
    suspend fun latest(model: String, source: String, mic: String): CalibrationEntity?

    /** The same, observed live so the recording card re-reads when a new calibration lands. */
    @Query("SELECT * FROM calibrations WHERE mic_model = :model AND setup_label = :source AND coupling_label = :mic ORDER BY created_at DESC LIMIT 1")
    fun latestFlow(model: String, source: String, mic: String): Flow<CalibrationEntity?>

    /** Saves a new calibration record (appended to history). */
    @Insert
    suspend fun insert(c: CalibrationEntity): Long
}
