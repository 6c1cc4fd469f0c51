package ch.elmera.app.data

import android.os.Build
import ch.elmera.dsp.Acoustics
import ch.elmera.dsp.Iso
import java.io.File
import java.time.ZoneId
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The calibrations of this phone model: the active one per audio source and microphone (the
 * newest row; a reset row or none means the default offset), the history, saving, reset and the
 * JSON export.
 */
class CalibrationRepository(private val dao: CalibrationDao, val deviceModel: String = Build.MODEL ?: "") {
    /** What a measurement applies: the offset and whether it comes from a calibration. */
    data class Active(val calibrated: Boolean, val offsetDb: Double, val id: Long?)

    suspend fun active(source: String, mic: String = "builtin"): Active {
        val row = dao.latest(deviceModel, source, mic)?.takeIf { it.isCalibrated }
            ?: return Active(false, Acoustics.DEFAULT_CALIBRATION_OFFSET_DB, null)
        return Active(true, row.offsetDb, row.id)
    }

    /** The newest row for [source] and [mic], observed live; null when there is none. */
    fun activeFlow(source: String, mic: String = "builtin"): Flow<CalibrationEntity?> =
        dao.latestFlow(deviceModel, source, mic)

    fun history(): Flow<List<CalibrationEntity>> = dao.historyFlow()

    suspend fun insert(c: CalibrationEntity): Long = dao.insert(c)

    /** Back to the default offset, kept in the history as a reset row. */
    suspend fun reset(source: String, mic: String = "builtin", micLabel: String? = null): Long {
        val now = System.currentTimeMillis()
        return dao.insert(
            CalibrationEntity(
                deviceModel = deviceModel, audioSource = source,
                offsetDb = Acoustics.DEFAULT_CALIBRATION_OFFSET_DB, method = CalibrationEntity.METHOD_RESET,
                createdEpochMs = now, createdIso = Iso.format(now, ZoneId.systemDefault()),
                mic = mic, micLabel = micLabel,
            ),
        )
    }

    /** Writes the whole history, newest first, as a JSON array to [file]. */
    suspend fun exportJson(file: File): File {
        val json = buildJsonArray {
            for (c in dao.all()) add(
                buildJsonObject {
                    put("id", c.id); put("deviceModel", c.deviceModel); put("audioSource", c.audioSource)
                    put("mic", c.mic); put("micLabel", JsonPrimitive(c.micLabel)); put("offsetDb", c.offsetDb)
                    put("method", c.method); put("createdIso", c.createdIso); put("notes", c.notes)
                    put("referenceDb", JsonPrimitive(c.referenceDb)); put("measuredRawDb", JsonPrimitive(c.measuredRawDb))
                    put("stdDevDb", JsonPrimitive(c.stdDevDb)); put("durationSeconds", JsonPrimitive(c.durationSeconds))
                    put("calibratorNominalDb", JsonPrimitive(c.calibratorNominalDb))
                    put("toneFrequencyHz", JsonPrimitive(c.toneFrequencyHz)); put("tonality", JsonPrimitive(c.tonality))
                    put("warnings", c.warnings)
                },
            )
        }
        file.parentFile?.mkdirs()
        file.writeText(json.toString())
        return file
    }
}
