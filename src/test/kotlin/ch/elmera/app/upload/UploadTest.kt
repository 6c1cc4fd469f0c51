/*
 * Runs the upload path against a local in-memory HTTP server (UploadStandIn on a free loopback
 * port) and an AppDatabase under Robolectric. The UploadModule is built lazily, so the API base
 * property holding the server's port is set just before the constructor runs. tearDown stops the
 * server, closes the database and clears the property, and JUnit's new instance per test gives
 * each test its own server and database. One test checks what a run delivers, what it holds back
 * and what a repeat sends. One checks the stored auth-failure status, and one checks how pasted
 * places become cells.
 */
package ch.elmera.app.upload

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import ch.elmera.app.data.AppDatabase
import ch.elmera.app.data.CalibrationRepository
import ch.elmera.app.data.MeasurementRepository
import ch.elmera.dsp.event
import ch.elmera.dsp.geo.LocationNoise
import ch.elmera.dsp.minute
import ch.elmera.stubs.UploadStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UploadTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Port 0 lets the system pick a free port, read back through server.port.
     */
    private val server = UploadStandIn().start()
    private val db = AppDatabase.build(context)

    private val module by lazy {
        // Runs on first access to module, so the property holds this test's port before
        // UploadModule is constructed.
        System.setProperty(UploadModule.API_BASE_PROPERTY, "http://127.0.0.1:${server.port}")
        UploadModule(context, db, CalibrationRepository(db.calibrations(), "Pixel"))
    }

    @After
    fun tearDown() {
        server.stop()
        db.close()
        // Cleared so the address of a stopped server does not carry into later tests in the same
        // JVM.
        System.clearProperty(UploadModule.API_BASE_PROPERTY)
    }

    @Test
    fun aRunDeliversASharedMeasurementAndAReportOnceAndKeepsRefusedRowsBack() = runBlocking {
        val start = System.currentTimeMillis() - 10 * 60_000L
        val repo = MeasurementRepository(db.measurements())
        // E 2 600 100 / N 1 200 100 lies inside the E and N ranges the server checks for minutes
        // and events.
        repo.beginMeasurement(start, LocationNoise.Point(2_600_100, 1_200_100, 50))
        repo.insert(minute(start))
        repo.insert(minute(start + 60_000))
        // 150 dB is beyond what the server takes.
        repo.insert(minute(start + 120_000, laeq = 150.0))
        repo.insert(event(start + 1_000, category = "road_traffic"))
        repo.insert(event(start + 2_000, category = null))
        ReportQueue.add(module.reports, report(start + 30_000))

        module.uploader.enable()
        // Of three minutes, two are accepted and the 150 dB one is refused. Of two events, one is
        // counted, and the queued report goes out once.
        assertEquals(Uploader.Outcome.Done(minutes = 2, events = 1, refused = 1, more = false, reports = 1), module.uploader.run())
        // single() also proves the run registered exactly one device.
        val device = server.devices.values.single()
        assertEquals(2, device.records.getValue("minutes").size)
        assertEquals(1, device.records.getValue("events").size)
        // toString of a JSON string primitive keeps its quotes, hence the trim.
        assertEquals("auto", device.records.getValue("reports").values.single()["category"].toString().trim('"'))
        assertNotNull(device.site)
        // The reason text is the server's "field: reason" form for the rejected index.
        assertEquals(listOf(RefusedRecord("minute", start + 120_000, "laeq_db: out of range")), module.store.state.value.refused)
        assertTrue(module.reports.state.value.pending.isEmpty())

        // Nothing new: nothing is sent.
        assertEquals(Uploader.Outcome.Done(0, 0, 0, false, 0), module.uploader.run())
        // Walked again after a late point: the rows come as duplicates, the refused one stays back.
        module.uploader.pointAttached(start)
        // The server keys minutes and events by start_ms, so resent rows replace the stored ones
        // and count as duplicates; the stored count stays 2.
        assertEquals(Uploader.Outcome.Done(2, 1, 0, false, 0), module.uploader.run())
        assertEquals(2, device.records.getValue("minutes").size)
    }

    @Test
    fun anUnknownTokenShowsTheAuthFailedStatus() = runBlocking {
        module.uploader.enable()
        module.store.update { it.copy(deviceId = "gone", token = "nope") }
        ReportQueue.add(module.reports, report(System.currentTimeMillis()))
        assertEquals(Uploader.Outcome.AuthFailed, module.uploader.run())
        assertTrue(module.store.state.value.authFailed)
        assertEquals(Uploader.AUTH_FAILED_TEXT, module.store.state.value.lastError)
        // The state survives a restart of the store.
        assertTrue(UploadState(context).state.value.authFailed)
    }

    @Test
    fun pastedPlacesAreTakenInLv95AndDegreesAndRefusedOutsideSwitzerland() {
        // Apostrophes are accepted as thousands separators; the cell name is E and N divided by
        // 100 and truncated (2 600 000 → 26000).
        assertEquals(CellInput.Parsed.Ok(2_600_000.0, 1_200_000.0, "26000_12000"), CellInput.parse("2'600'000 / 1'200'000"))
        // Decimal degrees are given as latitude, longitude; E must match within 300 m.
        val bern = CellInput.parse("46.948, 7.447") as CellInput.Parsed.Ok
        assertEquals(2_600_600.0, bern.e, 300.0)
        assertEquals(CellInput.Parsed.Error(CellInput.NOT_RECOGNISED), CellInput.parse("Bern"))
        // A point outside the country gives this fixed message rather than NOT_RECOGNISED.
        assertEquals(CellInput.Parsed.Error("Der Ort liegt ausserhalb der Schweiz."), CellInput.parse("48.85, 2.35"))
        assertTrue(CellInput.fromLatLon(52.5, 13.4, "Standort") is CellInput.Parsed.Error)
    }

    /**
     * Values chosen to pass the server's report checks: count 2 within 1..9, a nonblank category
     * and lat/lon in range.
     */
    private fun report(t: Long) = PendingReport(
        epochMs = t, timeIso = PendingReport.isoSeconds(t, java.time.ZoneOffset.UTC), lat = 46.95, lon = 7.44,
        accuracyM = 10.0, category = "auto", cell = "26000_12000", count = 2,
    )
}
