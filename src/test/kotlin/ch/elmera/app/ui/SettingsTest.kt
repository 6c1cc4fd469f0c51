/*
 * Drives the settings screen of MainActivity under Robolectric. It covers the data card's counts,
 * export and clearing, the calibration history and the Messgerät assistant. It also covers the
 * Erweitert page with its event threshold, a manual offset, the adjustment of stored minutes and a
 * new measurement that carries the calibration. Tests seed the container's measurement store
 * directly, act through the Compose tree, then check the container's settings, calibrations and
 * measurements. Erweitert is a lazy list, so each entry is brought in with scrollTo before it is
 * used, and tearDown clears the fed audio and the view-model factory after each test.
 */
package ch.elmera.app.ui

import android.Manifest
import android.content.Intent
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import ch.elmera.app.container
import ch.elmera.app.releaseViewModelFactory
import ch.elmera.app.deliverStarts
import ch.elmera.app.feedAudio
import ch.elmera.app.service.MeasurementService
import ch.elmera.app.waitFor
import ch.elmera.dsp.Acoustics
import ch.elmera.dsp.event
import ch.elmera.dsp.minute
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = compose.activity.application
    /**
     * Calibrations are looked up by this source, and the seeded minutes are stored with it.
     */
    private val source get() = app.container.audioSource

    @After
    fun tearDown() {
        ShadowAudioRecord.clearSource()
        releaseViewModelFactory()
    }

    /** Scrolls the Erweitert list to the node that matches [matcher]. */
    private fun scrollTo(matcher: SemanticsMatcher) {
        // Lazy list items are only composed once scrolled to, so this must come before finding or
        // clicking any of them.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.ScrollToIndex)).performScrollToNode(matcher)
    }

    private fun openSettings() {
        // Index 0, since 'Einstellungen' can match more than one node.
        compose.onAllNodesWithText("Einstellungen")[0].performClick()
        compose.waitForIdle()
    }

    @Test
    fun theDataCardCountsExportsAndClears() {
        // Two minutes and one event, so the card's minute count should read 2.
        runBlocking {
            app.container.measurements.insert(minute(0, source = source))
            app.container.measurements.insert(minute(60_000, source = source))
            app.container.measurements.insert(event(1_000))
        }
        openSettings()
        compose.onNodeWithText("Gespeicherte Minuten").assertExists()
        // The counts arrive from the database off the UI thread, so the test waits for them.
        waitFor("the counts") { compose.onAllNodes(hasText("2")).fetchSemanticsNodes().size == 1 }
        compose.onNodeWithText(EXPORT_LABEL).performScrollTo().performClick()
        var chooser: Intent? = null
        // The share sheet starts asynchronously; the chooser wraps the actual ACTION_SEND_MULTIPLE
        // intent in EXTRA_INTENT.
        waitFor("the share sheet") { chooser = shadowOf(app).nextStartedActivity; chooser != null }
        @Suppress("DEPRECATION")
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        @Suppress("DEPRECATION")
        assertEquals(2, send.getParcelableArrayListExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.size)

        compose.onNodeWithText(CLEAR_LABEL).performScrollTo().performClick()
        compose.onNodeWithText("Löschen").performClick()
        waitFor("the clear") { compose.onAllNodesWithText("Alle Messungen gelöscht.").fetchSemanticsNodes().isNotEmpty() }
        // Confirming in the dialog with Löschen must empty the store, not only show the message.
        assertTrue(runBlocking { app.container.measurements.allMinutes().isEmpty() })
    }

    @Test
    fun theCalibrationHistoryListsEachEntryAndTheAssistantShowsTheCalibratedLevel() {
        openSettings()
        compose.onNodeWithText("Erweitert").performScrollTo().performClick()
        scrollTo(hasText("Von Hand"))
        // The deviation field is found by its label text together with a settable text, which
        // tells it apart from other nodes with that label.
        compose.onNode(hasSetTextAction() and hasText(CalibrationDeviation.LABEL)).performTextInput("3")
        compose.onNode(hasSetTextAction() and hasText("Notiz")).performTextInput("Nach dem Umzug")
        scrollTo(hasText("Speichern"))
        compose.onNodeWithText("Speichern").performClick()
        // Saving runs asynchronously; active(source).calibrated turns true once the entry is
        // stored.
        waitFor("the calibration") { runBlocking { app.container.calibrations.active(source).calibrated } }
        scrollTo(hasText("Zurücksetzen"))
        compose.onNodeWithText("Zurücksetzen").performClick()
        waitFor("the reset") { !runBlocking { app.container.calibrations.active(source).calibrated } }
        compose.waitForIdle()
        val reset = compose.onNodeWithText("zurückgesetzt · Abweichung 0,0 dB", substring = true).getUnclippedBoundsInRoot()
        val manual = compose.onNodeWithText("von Hand · Abweichung +3,0 dB", substring = true).getUnclippedBoundsInRoot()
        // The newest history entry comes first, so the reset entry must lie above the manual +3 dB
        // entry, compared by their top bounds.
        assertTrue(reset.top < manual.top)
        // The note typed with the manual entry must show in the history too.
        compose.onNodeWithText("Nach dem Umzug").assertExists()

        // The Messgerät assistant on a -37 dBFS tone shows it with the default offset.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        feedAudio(5.0, amp = 0.02)
        scrollTo(hasText("Messgerät"))
        compose.onNodeWithText("Messgerät").performClick()
        // The assistant measures the fed audio, so the level appears only after some capture.
        waitFor("the level") { compose.onAllNodesWithText("75,4 dB(A)").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun erweitertSavesAManualOffsetAdjustsOldMinutesAndSetsTheThresholds() {
        // One minute at 55 dB stored with the default offset, for the adjustment step later on.
        runBlocking { app.container.measurements.insert(minute(0, laeq = 55.0, offset = Acoustics.DEFAULT_CALIBRATION_OFFSET_DB, source = source)) }
        openSettings()
        compose.onNodeWithText("Erweitert").performScrollTo().performClick()
        scrollTo(hasText("Eingebautes Mikrofon", substring = true))
        // The first scroll brings the source section in, the second the first slider; sliders are
        // recognised by their SetProgress action.
        scrollTo(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))

        // Events from 15 dB over the background on.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(15f) }
        // Index 0 must be the event threshold slider; the setting changes at once, with no wait.
        assertEquals(15.0, app.container.settings.state.value.eventExcessDb, 0.0)

        // 25 dB is implausible: saved only after the confirmation.
        scrollTo(hasText("Von Hand"))
        compose.onNode(hasSetTextAction() and hasText(CalibrationDeviation.LABEL)).performTextInput("25")
        scrollTo(hasText("Speichern"))
        compose.onNodeWithText("Speichern").performClick()
        compose.onNodeWithText("Trotzdem übernehmen").performClick()
        // The expected offset is the default plus the entered deviation of 25 dB.
        val offset = Acoustics.DEFAULT_CALIBRATION_OFFSET_DB + 25
        waitFor("the calibration") { runBlocking { app.container.calibrations.active(source).calibrated } }
        assertEquals(offset, runBlocking { app.container.calibrations.active(source) }.offsetDb, 1e-9)

        scrollTo(hasText("Messungen anpassen"))
        compose.onNodeWithText("Messungen anpassen").performClick()
        compose.onNodeWithText("Anpassen").performClick()
        // Waits until the minute has visibly moved, then checks it exactly: 55 + 25 = 80.
        waitFor("the adjustment") { runBlocking { app.container.measurements.allMinutes() }.single().laeqDb > 70 }
        assertEquals(80.0, runBlocking { app.container.measurements.allMinutes() }.single().laeqDb, 1e-9)

        // A new measurement carries the calibration, and a 10 dB burst is no event any more.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // 0.00316 over 0.001 is a ratio of about 3.16, and 20·log10(3.16) is 10 dB, below the 15
        // dB threshold set above, so no event should be stored.
        feedAudio(20.0, amp = 0.001, burstFrom = 12.0, burstTo = 13.0, burstAmp = 0.00316)
        // Built and started directly with one start command instead of going through the UI.
        val service = Robolectric.buildService(MeasurementService::class.java).create().startCommand(0, 1).get()
        waitFor("the capture") { app.container.live.value.laeq60sDb != null }
        MeasurementService.stop(app)
        deliverStarts(app, service)
        waitFor("the stop") { shadowOf(service).isStoppedBySelf }
        // The last minute is the one just recorded, after the adjusted minute from before.
        val measured = runBlocking { app.container.measurements.allMinutes() }.last()
        assertTrue(measured.calibrated)
        assertEquals(offset, measured.calibrationOffsetDb, 1e-9)
        assertTrue(runBlocking { app.container.measurements.allEvents() }.isEmpty())
    }
}
