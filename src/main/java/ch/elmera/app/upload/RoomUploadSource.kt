/*
 * Adapts the app database and calibration settings to UploadSource. The paged minute and event
 * queries and the full measurement and moving-span lists are all delegated to the measurements
 * DAO. siteExtras first picks the current audio source and then looks up the active calibration
 * for that same source, so the reported source and calibration fields describe one input.
 */
package ch.elmera.app.upload

import android.content.Context
import android.os.Build

import ch.elmera.app.audio.AudioSourceSelector
import ch.elmera.app.data.AppDatabase
import ch.elmera.app.data.CalibrationRepository
import ch.elmera.app.data.EventEntity
import ch.elmera.app.data.MeasurementEntity
import ch.elmera.app.data.MinuteEntity
import ch.elmera.app.data.MovingSpanEntity

/** The real [UploadSource]: thin adapter over the measurements DAO and calibration settings. */
internal class RoomUploadSource(
    private val context: Context,
    private val db: AppDatabase,
    private val calibrations: CalibrationRepository,
) : UploadSource {
    override suspend fun minutesAfter(afterMs: Long, limit: Int): List<MinuteEntity> =
        db.measurements().minutesAfter(afterMs, limit)

    override suspend fun eventsAfter(afterMs: Long, limit: Int): List<EventEntity> =
        db.measurements().eventsAfter(afterMs, limit)

    override suspend fun measurements(): List<MeasurementEntity> = db.measurements().allMeasurements()

    override suspend fun movingSpans(): List<MovingSpanEntity> = db.measurements().allMovingSpans()

    override suspend fun siteExtras(): SiteExtras {
        val source = AudioSourceSelector.select(context)
        val active = calibrations.active(source)
        // Build.MODEL is a platform-typed String, so a null model is sent as an empty string.
        return SiteExtras(
            device_model = Build.MODEL ?: "",
            audio_source = source,
            calibrated = active.calibrated,
            calibration_offset_db = active.offsetDb,
        )
    }
}
