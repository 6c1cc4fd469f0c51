/*
 * Exercises the data layer against the app's database under Robolectric. It covers minutes and
 * events round-tripping through MeasurementRepository, measurements that open, get a point and
 * close, CSV export and clear, calibrations and Recalibrator, migration from a hand-built version
 * 1 file, the noise floor from stored minutes, and the legacy threshold setting. The database, DAO
 * and repository are lazy, so each test opens its own database on first use, and close() shuts it
 * after the test.
 */
package ch.elmera.app.data

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import ch.elmera.dsp.Acoustics
import ch.elmera.dsp.calibration.Recalibration
import ch.elmera.dsp.classify.LabelScore
import ch.elmera.dsp.event
import ch.elmera.dsp.geo.LocationNoise
import ch.elmera.dsp.minute
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Lazy so the migration test can write its version 1 file at this path before the database is
     * opened.
     */
    private val db by lazy { AppDatabase.build(context) }
    private val dao by lazy { db.measurements() }
    private val repo by lazy { MeasurementRepository(dao) }

    @After
    fun close() = db.close()

    @Test
    fun minutesAndEventsReadBackAsStored() = runBlocking {
        // The NaN floor must survive storage, since the read-back is compared whole.
        val m = minute(60_000, shares = mapOf("loud_vehicle" to 0.5, "aircraft" to 0.25), calibrationId = 3)
            .copy(localFloorDb = Double.NaN)
        val e = event(61_000, category = "aircraft").copy(topLabels = listOf(LabelScore("Aircraft", 0.75f)), dominantScore = 0.75)
        // The mic is not part of the model; it is read back from the DAO row below.
        repo.insert(m, mic = "usb")
        val id = repo.insert(e)
        assertTrue(id > 0)
        assertEquals(listOf(m), repo.allMinutes())
        assertEquals(listOf(e), repo.allEvents())
        assertEquals("usb", dao.allMinutes().single().mic)
        assertEquals(1, repo.minuteCount().first())
        assertEquals(1, repo.eventCount().first())
        // The minute starting at 60 000 lies inside 60 000..120 000, while the event at 61 000
        // falls outside 0..61 000, so that upper end is exclusive.
        assertEquals(1, repo.minutesBetween(60_000, 120_000).first().size)
        assertEquals(0, repo.eventsBetween(0, 61_000).first().size)
    }

    @Test
    fun aMeasurementOpensGetsItsPointAndCloses() = runBlocking {
        val point = LocationNoise.Point(2_600_100, 1_200_100, 50)
        val id = repo.beginMeasurement(1_000, point = null)
        repo.insert(minute(1_000))
        // The first fix for the measurement starting at 1 000 is attached and reports true.
        assertTrue(repo.attachPoint(1_000, point))
        // A second fix does not overwrite the first.
        assertFalse(repo.attachPoint(1_000, point.copy(e = 2_700_000)))
        repo.endMeasurement(id, 61_000)
        val row = repo.measurementsFlow().first().single()
        assertEquals(61_000L, row.endMs)
        assertEquals(point, row.sharedPoint())
        assertEquals(point, repo.latestSharedPoint())
        val listed = MeasurementList.resolve(listOf(row), listOf(1_000L to 61_000L), 100_000, running = false).single()
        assertEquals(point, listed.point)
        assertFalse(listed.isRunning)
        // A new measurement closes a stale open one at its last minute.
        val stale = repo.beginMeasurement(200_000, null)
        repo.insert(minute(200_000))
        repo.beginMeasurement(400_000, null, unterwegs = true)
        // The stale measurement's last minute starts at 200 000, so it is closed at 200 000 + 60
        // 000 = 260 000.
        assertEquals(260_000L, dao.allMeasurements().single { it.id == stale }.endMs)
        // The newest measurement, begun with a null point, has none to share.
        assertNull(dao.allMeasurements().last().sharedPoint())
    }

    @Test
    fun exportWritesBothFilesAndClearKeepsTheCalibrations() = runBlocking {
        // One minute, one event, one measurement and one moving span, so both export files and
        // clear have rows to act on.
        repo.insert(minute(0)); repo.insert(event(1_000)); repo.beginMeasurement(0, null); repo.beginMovingSpan(0)
        val calibrations = CalibrationRepository(db.calibrations(), "Pixel")
        calibrations.insert(calibration(offset = 100.0))
        val files = repo.exportCsv(File(context.cacheDir, "export"), listOf("loud_vehicle"))
        // With one minute and one event stored, each file holds two non-blank lines.
        assertEquals(listOf(2, 2), files.map { f -> f.readLines().count { it.isNotBlank() } })
        assertTrue(files[0].name.startsWith("wenigerlaerm-minuten-"))
        repo.clear()
        assertEquals(0, repo.minuteCount().first())
        assertEquals(0, repo.eventCount().first())
        assertTrue(dao.allMeasurements().isEmpty() && dao.allMovingSpans().isEmpty())
        // clear() empties minutes, events, measurements and moving spans but leaves the one
        // calibration row.
        assertEquals(1, db.calibrations().all().size)
    }

    @Test
    fun theActiveCalibrationFallsBackToTheDefaultAndARecalibrationShiftsItsScope() = runBlocking {
        val calibrations = CalibrationRepository(db.calibrations(), "Pixel")
        // With no stored calibration, active reports uncalibrated, the default offset and no id.
        assertEquals(CalibrationRepository.Active(false, Acoustics.DEFAULT_CALIBRATION_OFFSET_DB, null), calibrations.active("MIC"))
        val id = calibrations.insert(calibration(offset = 105.0))
        assertEquals(CalibrationRepository.Active(true, 105.0, id), calibrations.active("MIC"))
        assertEquals(105.0, calibrations.activeFlow("MIC").first()!!.offsetDb, 0.0)

        // Both minutes are stored at offset 100; only the MIC one is in the target's scope.
        repo.insert(minute(0, laeq = 55.0, offset = 100.0, source = "MIC"))
        repo.insert(minute(60_000, laeq = 55.0, offset = 100.0, source = "OTHER"))
        repo.insert(event(1_000).copy(audioSource = "MIC"))
        val recalibrator = Recalibrator(db, kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO))
        val target = Recalibration.Target(id, 105.0, "MIC")
        // One minute and one event of source MIC are waiting for the new offset.
        assertEquals(1 to 1, recalibrator.counts(target, "builtin").first())
        recalibrator.start(target, "builtin")
        // Waits for the first state past Running.
        assertEquals(Recalibrator.State.Done(1), recalibrator.state.first { it !is Recalibrator.State.Running })
        val (mic, other) = repo.allMinutes()
        // 55 + (105 − 100) = 60, while origLevels keeps the level from before the recalibration.
        assertEquals(60.0, mic.laeqDb, 1e-9)
        assertEquals(55.0, mic.origLevels!!.laeqDb, 1e-9)
        assertEquals(55.0, other.laeqDb, 1e-9)
        // The event has no calibration, so it moves from the default offset.
        assertEquals(75.0 + 105.0 - Acoustics.DEFAULT_CALIBRATION_OFFSET_DB, repo.allEvents().single().lafMaxDb, 1e-9)
        // After the run, nothing in scope is left at an old offset.
        assertEquals(0 to 0, recalibrator.counts(target, "builtin").first())
        recalibrator.acknowledge()
        assertEquals(Recalibrator.State.Idle, recalibrator.state.value)

        // After reset the export holds both a reset entry and the earlier 105 dB calibration, so
        // reset adds a row rather than deleting one.
        calibrations.reset("MIC")
        assertEquals(Acoustics.DEFAULT_CALIBRATION_OFFSET_DB, calibrations.active("MIC").offsetDb, 0.0)
        val json = calibrations.exportJson(File(context.cacheDir, "calibrations.json")).readText()
        assertTrue(json.contains("\"method\":\"reset\"") && json.contains("\"offsetDb\":105.0"))
    }

    @Test
    fun aVersionOneDatabaseOpensAtVersionTenWithItsRows() = runBlocking {
        // Writes the file where AppDatabase opens it, before repo is first touched.
        val file = context.getDatabasePath(AppDatabase.NAME).apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            V1_SCHEMA.forEach(old::execSQL)
            // Minutes at 0 and 60 000 are adjacent; the one at 3 600 000 stands apart.
            for (start in listOf(0L, 60_000L, 3_600_000L)) {
                old.execSQL(
                    "INSERT INTO minutes (startEpochMs, startIso, durationSeconds, laeqDb, l90Db, eventCount, " +
                        "categorySharesJson, classifierFrames, calibrationOffsetDb, audioSource, calibrated, validSeconds, " +
                        "coverage, clockCorrections) VALUES (?, '', 60.0, 50.0, 45.0, 0, '{}', 0, 100.0, 'MIC', 0, 60.0, 1.0, 0)",
                    arrayOf(start),
                )
            }
            // Marks the file as version 1, so opening it through AppDatabase migrates it.
            old.version = 1
        }
        assertEquals(3, repo.allMinutes().size)
        // Version 1 had no mic column; migrated rows read back as builtin.
        assertEquals("builtin", dao.allMinutes().first().mic)
        // Version 6 built one measurement per span of minutes.
        assertEquals(listOf(0L to 120_000L, 3_600_000L to 3_660_000L), dao.allMeasurements().map { it.startMs to it.endMs })
        assertEquals(10, db.openHelper.readableDatabase.version)
    }

    @Test
    fun theNoiseFloorComesOutOfStoredMinutes() = runBlocking {
        // Sixty MIC minutes with l90 from 40 to 99 dB at offset 100, plus one usb minute at l90 10
        // that must not count.
        for (i in 0 until 60) repo.insert(minute(i * 60_000L, l90 = 40.0 + i, offset = 100.0, source = "MIC"))
        repo.insert(minute(99 * 60_000L, l90 = 10.0, source = "MIC"), mic = "usb")
        val estimate = NoiseFloorStore.compute(dao, "MIC")!!
        // −59 is 41 − 100, the second-lowest l90 in raw terms; the count of 60 shows that the usb
        // minute was left out.
        assertEquals(-59.0, estimate.floorRawDb, 1e-9)
        assertEquals(60, estimate.minutes)
        // A source with no minutes gives no estimate.
        assertNull(NoiseFloorStore.compute(dao, "OTHER"))
    }

    @Test
    fun aLegacyThresholdBecomesTheExcessOnce() {
        // A stored legacy threshold of 25 is read back by SettingsStore as an event excess of 20,
        // while migrate(null) yields 6.5.
        context.getSharedPreferences("settings", 0).edit().putFloat(SettingsStore.KEY_LEGACY_THRESHOLD, 25f).commit()
        assertEquals(20.0, SettingsStore(context).state.value.eventExcessDb, 0.0)
        assertEquals(6.5, SettingsMigration.migrate(null), 0.0)
    }

    /**
     * A manual calibration for the Pixel model and source MIC at the given offset.
     */
    private fun calibration(offset: Double) = CalibrationEntity(
        deviceModel = "Pixel", audioSource = "MIC", offsetDb = offset, method = "manual",
        createdEpochMs = System.currentTimeMillis(), createdIso = "",
    )

    companion object {
        // The version 1 schema as raw SQL: minutes without a mic column and no measurements table,
        // so the migration has to add both.
        val V1_SCHEMA = listOf(
            "CREATE TABLE minutes (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, startEpochMs INTEGER NOT NULL, " +
                "startIso TEXT NOT NULL, durationSeconds REAL NOT NULL, laeqDb REAL, lafMaxDb REAL, lafMinDb REAL, " +
                "l1Db REAL, l10Db REAL, l50Db REAL, l90Db REAL, eventCount INTEGER NOT NULL, dominantCategory TEXT, " +
                "categorySharesJson TEXT NOT NULL, classifierFrames INTEGER NOT NULL, calibrationId INTEGER, " +
                "calibrationOffsetDb REAL NOT NULL, audioSource TEXT NOT NULL, calibrated INTEGER NOT NULL, " +
                "validSeconds REAL NOT NULL, coverage REAL NOT NULL, clockCorrections INTEGER NOT NULL)",
            "CREATE INDEX index_minutes_startEpochMs ON minutes (startEpochMs)",
            "CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, startEpochMs INTEGER NOT NULL, " +
                "startIso TEXT NOT NULL, durationSeconds REAL NOT NULL, lafMaxDb REAL NOT NULL, selDb REAL NOT NULL, " +
                "backgroundDb REAL NOT NULL, thresholdDb REAL NOT NULL, dominantCategory TEXT, dominantScore REAL NOT NULL, " +
                "topLabelsJson TEXT NOT NULL, classifierFrames INTEGER NOT NULL, calibrationId INTEGER, " +
                "audioSource TEXT NOT NULL, calibrated INTEGER NOT NULL)",
            "CREATE INDEX index_events_startEpochMs ON events (startEpochMs)",
        )
    }
}
