package ch.elmera.app.data

import ch.elmera.app.data.Mappers.toEntity
import ch.elmera.app.data.Mappers.toEvent
import ch.elmera.app.data.Mappers.toRecord
import ch.elmera.dsp.Csv
import ch.elmera.dsp.MinuteRecord
import ch.elmera.dsp.NoiseEvent
import ch.elmera.dsp.NoiseFloor
import ch.elmera.dsp.geo.LocationNoise
import kotlinx.coroutines.flow.Flow
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Dünne Schicht über dem DAO. */
class MeasurementRepository(private val dao: MeasurementDao) {

    /**
     * The mapped entity is copied so the given mic overrides whatever the mapper set.
     */
    suspend fun insert(m: MinuteRecord, mic: String = "builtin") = dao.insertMinute(m.toEntity().copy(mic = mic))
    suspend fun insert(e: NoiseEvent, mic: String = "builtin") = dao.insertEvent(e.toEntity().copy(mic = mic))
    fun recentEvents(limit: Int = 30): Flow<List<EventEntity>> = dao.recentEvents(limit)
    fun minutesFlow(): Flow<List<MinuteEntity>> = dao.minutesFlow()
    /** Minuten eines Zeitraums. */
    fun minutesBetween(fromMs: Long, toMs: Long): Flow<List<MinuteEntity>> =
        dao.minutesBetween(fromMs, toMs)
    /** Ereignisse eines Zeitraums. */
    fun eventsBetween(fromMs: Long, toMs: Long): Flow<List<EventEntity>> =
        dao.eventsBetween(fromMs, toMs)
    /** Ende der letzten gültigen Minute vor [t] bzw. Start der ersten danach. */
    fun lastValidEndBefore(t: Long): Flow<Long?> = dao.lastValidEndBefore(t)
    fun firstValidStartAfter(t: Long): Flow<Long?> = dao.firstValidStartAfter(t)
    /** Live-Strom der gespeicherten Ereignisse. */
    fun eventsFlow(): Flow<List<EventEntity>> = dao.eventsFlow()
    fun minuteCount(): Flow<Int> = dao.minuteCount()
    fun eventCount(): Flow<Int> = dao.eventCount()
    suspend fun allMinutes() = dao.allMinutes().map { it.toRecord() }
    suspend fun allEvents() = dao.allEvents().map { it.toEvent() }

    // --- Messungen ---

    /** Live-Strom der Messungen. */
    fun measurementsFlow(): Flow<List<MeasurementEntity>> = dao.measurementsFlow()

    /**
     * Öffnet eine Messung zum Zeitpunkt [startMs]. Jede noch offene Messung
     * wird vorher geschlossen; sie endet beim Zeitstempel der letzten Minute
     * vor dem Start der nächsten offenen Messung bzw. vor diesem Beginn.
     *
     * Mit [unterwegs] oder ohne [point] entsteht die Messung ohne Position.
     */
    suspend fun beginMeasurement(
        startMs: Long, point: LocationNoise.Point?, unterwegs: Boolean = false
    ): Long {
        // Sorting by start lets each open measurement end before the next one's start; the last
        // one ends before the new start.
        val open = dao.openMeasurements().sortedBy { it.startMs }
        open.forEachIndexed { i, m ->
            // Ende = letzte Minute vor dem Start der nächsten offenen Messung
            // bzw. vor diesem Beginn; ohne Minuten der eigene Start.
            val nextStart = open.getOrNull(i + 1)?.startMs ?: startMs
            // The search window opens 5 000 ms before the measurement's own start, e.g. start 60
            // 000 searches from 55 000 up to nextStart.
            val segEnd = dao.lastMinuteEnd(m.startMs - 5_000, nextStart)
            // Without any minute in that window the measurement ends at its own start, giving zero
            // length.
            dao.endMeasurement(m.id, segEnd ?: m.startMs)
        }
        // Offene Bewegungs-Spans enden mit dem Beginn der neuen Messung.
        dao.endMovingSpans(startMs)
        // A measurement marked unterwegs never stores a position, even when a point is passed.
        val pt = if (unterwegs) null else point
        return dao.insertMeasurement(
            MeasurementEntity(
                startMs = startMs,
                cell = pt?.cell, pointE = pt?.e, pointN = pt?.n, sigmaM = pt?.sigmaM,
                unterwegs = unterwegs
            )
        )
    }

    /**
     * Registriert den Beginn einer Bewegungsphase. Offene Spans werden vorher
     * zu [startMs] geschlossen.
     */
    suspend fun beginMovingSpan(startMs: Long): Long {
        // Open spans are closed first, so only the newly inserted span stays open.
        dao.endMovingSpans(startMs)
        return dao.insertMovingSpan(MovingSpanEntity(startMs = startMs))
    }

    /** Schliesst die offenen Bewegungs-Spans zu [endMs]. */
    suspend fun endMovingSpans(endMs: Long): Int = dao.endMovingSpans(endMs)

    suspend fun endMeasurement(id: Long, endMs: Long) {
        dao.endMeasurement(id, endMs)
    }

    /**
     * Hängt einen verspätet aufgelösten Standort an die bestehende Messung am
     * Start [startMs]. true, wenn eine Messung aktualisiert wurde.
     */
    suspend fun attachPoint(startMs: Long, point: LocationNoise.Point): Boolean =
        dao.attachPoint(startMs, point.cell, point.e, point.n, point.sigmaM) > 0

    /** Referenzpunkt der jüngsten teilbaren Messung. null = keine. */
    suspend fun latestSharedPoint(): LocationNoise.Point? =
        dao.latestSharedMeasurement()?.sharedPoint()

    /** Schreibt Minuten- und Ereignis-CSV nach [dir] und liefert die Dateien. */
    suspend fun exportCsv(
        dir: File, bucketIds: List<String>, noiseFloor: NoiseFloor.Limit? = null
    ): List<File> {
        dir.mkdirs()
        // Alte Dateien im Export-Ordner löschen.
        dir.listFiles()?.forEach { it.delete() }
        // The stamp has minute resolution in the device's time zone; Locale.ROOT keeps the digits
        // ASCII whatever the user's locale.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmm", Locale.ROOT).format(Date())
        val minutesFile = File(dir, "wenigerlaerm-minuten-$stamp.csv")
        minutesFile.writeText(Csv.minutes(allMinutes(), bucketIds, noiseFloor))
        val eventsFile = File(dir, "wenigerlaerm-ereignisse-$stamp.csv")
        eventsFile.writeText(Csv.events(allEvents()))
        return listOf(minutesFile, eventsFile)
    }

    suspend fun clear() {
        dao.clearMinutes(); dao.clearEvents(); dao.clearMeasurements(); dao.clearMovingSpans()
    }
}
