package ch.elmera.app.ui

import android.Manifest
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import ch.elmera.app.answerPermissions
import ch.elmera.app.container
import ch.elmera.app.deliverStarts
import ch.elmera.app.feedAudio
import ch.elmera.app.startRequestedService
import ch.elmera.app.waitFor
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
    private val app get() = compose.activity.application

    @After
    fun tearDown() = ShadowAudioRecord.clearSource()

    @Test
    fun startShowsTheRunningLevelAndStopStoresTheMeasurement() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        feedAudio(8.0, amp = 0.01)
        compose.onNodeWithText("Start").performScrollTo().performClick()
        // The first start asks about sharing; measuring without it.
        compose.onNodeWithText("Nein").performClick()
        val service = startRequestedService(app)
        waitFor("the level") { app.container.live.value.laeq60sDb != null }
        compose.waitForIdle()
        compose.onNodeWithText("Stoppen").assertExists()
        compose.onNodeWithText("Mittel der letzten Minute", substring = true).assertExists()
        compose.onNodeWithText("Stoppen").performScrollTo().performClick()
        deliverStarts(app, service)
        waitFor("the stop") { shadowOf(service).isStoppedBySelf }
        compose.onNodeWithText("Start").assertExists()
        val row = runBlocking { app.container.measurements.measurementsFlow().first() }.single()
        assertNotNull(row.endMs)
        assertEquals(1, runBlocking { app.container.measurements.allMinutes() }.size)
    }

    @Test
    fun aRefusedMicrophoneIsSaidAndNothingStarts() {
        compose.onNodeWithText("Start").performScrollTo().performClick()
        answerPermissions(compose.activity, granted = false)
        compose.onNodeWithText(MIC_DENIED).assertExists()
        assertNull(shadowOf(app).nextStartedService)
    }
}
