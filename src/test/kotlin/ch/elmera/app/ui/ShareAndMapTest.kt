/*
 * Covers sharing and the map in MainActivity under Robolectric. One test switches sharing on with
 * consent, takes a location during a running measurement, tries manual places, checks that the map
 * WebView loads the link for that location, and uploads minutes to the class-wide UploadServer.
 * The other deletes the device's data from the server, once while the server answers and once
 * while it is stopped. Tests act through the bottom tabs and the Compose tree, then check the
 * container's upload store, report queue and live state and the server's devices.
 */
package ch.elmera.app.ui

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import ch.elmera.app.UploadServer
import ch.elmera.app.container
import ch.elmera.app.deliverStarts
import ch.elmera.app.feedAudio
import ch.elmera.app.service.MeasurementService
import ch.elmera.app.upload.PendingReport
import ch.elmera.app.upload.ReportQueue
import ch.elmera.app.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class ShareAndMapTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = compose.activity.application

    private fun tab(name: String) {
        // Clicks the last node carrying the text; earlier matches with the same text are skipped.
        compose.onAllNodesWithText(name)[compose.onAllNodesWithText(name).fetchSemanticsNodes().size - 1].performClick()
        compose.waitForIdle()
    }

    /**
     * Depth-first search of the view tree for the first WebView, since the map is an Android view
     * inside the Compose content.
     */
    private fun webView(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { webView(v.getChildAt(it)) }
        else -> null
    }

    @Test
    fun sharingTakesConsentAPlaceAndAFixKeepsItsPlaceAndDeliversMinutesAndCentresTheMap() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The location is stamped as taken just now by both clocks.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 47.3769; longitude = 8.5417; accuracy = 8f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        tab("Teilen")
        // The toggle first asks for consent; only 'Ja, teilen' switches sharing on.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Ja, teilen").performClick()
        assertTrue(app.container.upload.store.state.value.enabled)

        feedAudio(70.0, amp = 0.01)
        val service = Robolectric.buildService(MeasurementService::class.java).create().startCommand(0, 1).get()
        waitFor("the measurement") { app.container.live.value.running }
        compose.waitForIdle()
        // Enabled while the measurement runs without a location; once one is taken the button is
        // disabled.
        compose.onNodeWithText("Standort bestimmen").performScrollTo().assertIsEnabled().performClick()
        waitFor("the located point") { app.container.live.value.sharedPoint != null }
        compose.waitForIdle()
        compose.onNodeWithText("Standort bestimmen").assertIsNotEnabled()
        val point = app.container.live.value.sharedPoint!!
        compose.onNodeWithText("Ort einfügen").performScrollTo().performClick()
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("48.85, 2.35")
        // A latitude and longitude pair outside Switzerland is refused, and Übernehmen stays
        // disabled.
        compose.onNodeWithText("Der Ort liegt ausserhalb der Schweiz.").assertExists()
        compose.onNodeWithText("Übernehmen").assertIsNotEnabled()
        field.performTextClearance()
        // The apostrophe-grouped pair is accepted, and taking it closes the dialog.
        field.performTextInput("2'600'000 / 1'200'000")
        compose.onNodeWithText("Übernehmen").assertIsEnabled().performClick()
        compose.onNodeWithText("Standort einfügen").assertDoesNotExist()
        // A running measurement keeps the point it was given first.
        compose.waitForIdle()
        assertEquals(point, app.container.live.value.sharedPoint)
        tab("Karte")
        val web = webView(compose.activity.window.decorView)!!
        waitFor("the map") { shadowOf(web).lastLoadedUrl != null }
        // The map link is built from the first location, not from the place entered afterwards.
        assertEquals(MapLinks.url(point), shadowOf(web).lastLoadedUrl)

        // At least one minute has to be stored before stopping, so the upload has minutes to send.
        waitFor("a minute") { runBlocking { app.container.measurements.allMinutes() }.isNotEmpty() }
        MeasurementService.stop(app)
        deliverStarts(app, service)
        waitFor("the stop") { shadowOf(service).isStoppedBySelf }
        runBlocking { app.container.upload.uploader.run() }
        assertTrue(server.devices.values.single().records.getValue("minutes").isNotEmpty())
        // The stored measurement keeps the first location as well.
        assertEquals(point, runBlocking { app.container.measurements.latestSharedPoint() })

        // Cleared here because this class has no tearDown.
        ShadowAudioRecord.clearSource()
    }

    @Test
    fun deletingFromTheServerRemovesTheDeviceAndSwitchesSharingOffOrSaysWhyItFailed() {
        val banner = "Teile deine Messungen, um sie auf der Karte zu sehen."
        tab("Karte")
        // The banner shows only on the map tab while sharing is off.
        compose.onNodeWithText(banner).assertExists()
        for (other in listOf("Teilen", "Einstellungen")) {
            tab(other)
            compose.onNodeWithText(banner).assertDoesNotExist()
        }
        tab("Teilen")
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Ja, teilen").performClick()
        // One upload run registers the device with the server, which gives it a deviceId.
        runBlocking { app.container.upload.uploader.run() }
        val device = app.container.upload.store.state.value.deviceId!!
        assertTrue(server.devices.containsKey(device))
        val t = System.currentTimeMillis()
        // A pending report is queued so the test can check that deletion empties the report queue
        // too.
        ReportQueue.add(app.container.upload.reports, PendingReport(
            epochMs = t, timeIso = PendingReport.isoSeconds(t, java.time.ZoneOffset.UTC), lat = 46.95, lon = 7.44,
            accuracyM = 10.0, category = "auto", cell = "26000_12000", count = 1,
        ))
        fun delete(outcome: String) {
            compose.onNodeWithText("Vom Server löschen").performClick()
            compose.onNodeWithText("Löschen").performClick()
            waitFor(outcome) { compose.onAllNodesWithText(outcome).fetchSemanticsNodes().isNotEmpty() }
        }
        delete("Deine Daten sind vom Server gelöscht; Teilen ist aus.")
        assertTrue(!server.devices.containsKey(device))
        assertTrue(!app.container.upload.store.state.value.enabled)
        assertTrue(app.container.upload.reports.state.value.pending.isEmpty())

        // Sharing is switched back on and uploaded once, so the failed delete below has something
        // to keep.
        compose.onNode(isToggleable()).performClick()
        runBlocking { app.container.upload.uploader.run() }
        val port = server.port
        server.stop()
        // With the server stopped, the delete fails and sharing stays enabled.
        delete("Löschen fehlgeschlagen: Keine Verbindung zum Server. Teilen bleibt, wie es war.")
        assertTrue(app.container.upload.store.state.value.enabled)
        // A new server is started on the old port and put into the rule, so later tests in the
        // class reach it again.
        upload.server = ch.elmera.stubs.UploadStandIn(port).start()
    }

    companion object {
        @get:ClassRule
        @JvmStatic
        val upload = UploadServer()
        private val server get() = upload.server
    }
}
