/*
 * Drives the measure tab of MainActivity through Compose UI tests under Robolectric. The tests
 * cover a start and stop cycle that checks the live level, the stored measurement and the
 * noise-floor limit in Erweitert. They also cover an Unterwegs start that asks for the microphone
 * and then for notifications, and a refused microphone. The tests read and seed the app
 * container's measurement store, live state and noise floor directly, and start the service the UI
 * requested by hand. tearDown clears the fed audio and releases the view-model factory after every
 * test, so neither carries into the next.
 */
package ch.elmera.app.ui

import android.Manifest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import ch.elmera.app.answerPermissions
import ch.elmera.app.container
import ch.elmera.app.releaseViewModelFactory
import ch.elmera.app.service.MeasurementService
import ch.elmera.app.deliverStarts
import ch.elmera.app.feedAudio
import ch.elmera.app.startRequestedService
import ch.elmera.app.waitFor
import ch.elmera.dsp.minute
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class MeasureTabTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A getter rather than a stored value, because the rule only launches the activity after the
     * class has been constructed.
     */
    private val app get() = compose.activity.application

    @After
    fun tearDown() {
        ShadowAudioRecord.clearSource()
        releaseViewModelFactory()
    }

    @Test
    fun startShowsTheRunningLevelAndStopStoresTheMeasurementWhoseMinuteMakesTheNoiseFloor() {
        // Granted up front, so the Start click goes straight on to the sharing question instead of
        // a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // One minute short of a noise floor estimate; the measurement adds the 60th.
        runBlocking { repeat(59) { app.container.measurements.insert(minute(it * 60_000L, source = app.container.audioSource)) } }
        // The audio fed here has to last long enough for the service to finish a whole minute,
        // which the wait for 60 stored minutes depends on.
        feedAudio(70.0, amp = 0.01)
        compose.onNodeWithText("Start").performScrollTo().performClick()
        // The first start asks about sharing; measuring without it.
        compose.onNodeWithText("Nein").performClick()
        // The click only asks for the service; the test starts it itself and keeps the instance so
        // the stop can be handed to it later.
        val service = startRequestedService(app)
        // laeq60sDb becomes non-null once the running service has published a level, and only then
        // does the level label exist.
        waitFor("the level") { app.container.live.value.laeq60sDb != null }
        compose.waitForIdle()
        compose.onNodeWithText("Stoppen").assertExists()
        compose.onNodeWithText("Mittel der letzten Minute", substring = true).assertExists()
        // The 59 seeded minutes plus the one the service records make 60; stopping earlier would
        // leave the noise floor one minute short.
        waitFor("a whole minute") { runBlocking { app.container.measurements.allMinutes() }.size == 60 }
        compose.onNodeWithText("Stoppen").performScrollTo().performClick()
        deliverStarts(app, service)
        // isStoppedBySelf turns true only when the service itself calls stopSelf, so this checks
        // that the stop request was processed.
        waitFor("the stop") { shadowOf(service).isStoppedBySelf }
        compose.onNodeWithText("Start").assertExists()
        // single() requires exactly one measurement row; its end time is set only by stopping.
        val row = runBlocking { app.container.measurements.measurementsFlow().first() }.single()
        assertNotNull(row.endMs)
        // Stopping stores one more minute on top of the 60 counted before.
        assertEquals(61, runBlocking { app.container.measurements.allMinutes() }.size)

        // Erweitert is a lazy list, found by its ScrollToIndex action; it is scrolled to the audio
        // source entry before the limit is looked for, then on to Zurück to leave it again.
        fun erweitertShowsTheLimit(shown: Boolean) {
            compose.onNodeWithText("Erweitert").performScrollTo().performClick()
            val list = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.ScrollToIndex))
            list.performScrollToNode(hasText("Audioquelle"))
            assertEquals(shown, compose.onAllNodesWithText("Messgrenze", substring = true).fetchSemanticsNodes().isNotEmpty())
            list.performScrollToNode(hasText("Zurück"))
            compose.onNodeWithText("Zurück").performClick()
        }
        // The limit is derived from the stored minutes in the background, so the check waits for
        // it before opening the settings.
        waitFor("the noise floor") { app.container.noiseFloor.limit.value != null }
        compose.onAllNodesWithText("Einstellungen")[0].performClick()
        erweitertShowsTheLimit(true)
        // Clearing removes the minutes the noise floor was built from, so afterwards the limit
        // must be gone from Erweitert.
        compose.onNodeWithText(CLEAR_LABEL).performScrollTo().performClick()
        compose.onNodeWithText("Löschen").performClick()
        waitFor("the clear") { compose.onAllNodesWithText("Alle Messungen gelöscht.").fetchSemanticsNodes().isNotEmpty() }
        erweitertShowsTheLimit(false)
    }

    @Test
    fun unterwegsAsksForTheMicrophoneThenForNotificationsThenStarts() {
        compose.onNodeWithText("Unterwegs").performScrollTo().performClick()
        // Each round expects exactly one permission in the latest request, in this order, grants
        // it and lets the UI react before the next request is checked.
        for (permission in listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)) {
            assertEquals(listOf(permission), shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList())
            answerPermissions(compose.activity, granted = true)
            compose.waitForIdle()
        }
        val service = startRequestedService(app)
        // running alone would also hold for an ordinary start; the unterwegs flag shows the
        // service took that mode.
        waitFor("the unterwegs measurement") { app.container.live.value.running && app.container.live.value.unterwegs }
        MeasurementService.stop(app)
        deliverStarts(app, service)
        waitFor("the stop") { shadowOf(service).isStoppedBySelf }
    }

    @Test
    fun aRefusedMicrophoneIsSaidAndNothingStarts() {
        // Nothing is granted in this test, so Start raises the microphone request; refusing it
        // must show MIC_DENIED and leave no service started.
        compose.onNodeWithText("Start").performScrollTo().performClick()
        answerPermissions(compose.activity, granted = false)
        compose.onNodeWithText(MIC_DENIED).assertExists()
        assertNull(shadowOf(app).nextStartedService)
    }
}
