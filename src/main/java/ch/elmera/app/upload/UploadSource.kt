package ch.elmera.app.upload

import ch.elmera.app.data.EventEntity
import ch.elmera.app.data.MeasurementEntity
import ch.elmera.app.data.MinuteEntity
import ch.elmera.app.data.MovingSpanEntity

/** Read access to local data for the uploader. */
interface UploadSource {
    /**
     * Timestamp-keyed paged reads that pair with the minutesSentUpToMs and eventsSentUpToMs
     * cursors; limit bounds each batch.
     */
    suspend fun minutesAfter(afterMs: Long, limit: Int): List<MinuteEntity>
    suspend fun eventsAfter(afterMs: Long, limit: Int): List<EventEntity>
    suspend fun siteExtras(): SiteExtras
    suspend fun measurements(): List<MeasurementEntity>
    /** Moving-measurement spans; empty by default. */
    suspend fun movingSpans(): List<MovingSpanEntity> =
        emptyList()
}
