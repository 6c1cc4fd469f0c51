/*
 * Runs MeasurementService under Robolectric on synthetic audio from feedAudio. One test measures
 * past a minute, checks the notification and the live state, stops the service and checks the
 * stored minute, event and measurement. The other starts the service unterwegs and waits for the
 * loud-alert intent it sends. Each test grants RECORD_AUDIO before starting, and the audio source
 * is cleared after each test.
 */
package ch.elmera.app.service

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import ch.elmera.app.container
import ch.elmera.app.feedAudio
import ch.elmera.app.waitFor
import ch.elmera.dsp.Acoustics
import kotlin.math.log10
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class MeasurementServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun tearDown() = ShadowAudioRecord.clearSource()

    @Test
    fun aMeasurementStoresItsMinuteAndEventAndStopsCleanly() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // 66 s of a 0.001 tone with a 1 s burst at 0.1, a hundred times the amplitude, so 40 dB
        // louder.
        feedAudio(66.0, QUIET, burstFrom = 62.0, burstTo = 63.0, burstAmp = 0.1)
        val controller = Robolectric.buildService(MeasurementService::class.java, Intent(app, MeasurementService::class.java))
        // startCommand(0, 1) delivers the start intent with flags 0 and start id 1.
        val service = controller.create().startCommand(0, 1).get()
        val container = app.container

        waitFor("two minutes") { runBlocking { container.measurements.allMinutes().isNotEmpty() } }
        assertTrue(container.live.value.running)
        // A sine of amplitude A has an RMS of A/√2, so 20·log10(0.001/1.414) ≈ −63.0 dB, plus the
        // default calibration offset.
        val level = 20 * log10(QUIET / Math.sqrt(2.0)) + Acoustics.DEFAULT_CALIBRATION_OFFSET_DB
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertTrue(notification.extras.getString("android.text")!!.contains("dB(A) in der letzten Minute"))
        assertNotNull(container.live.value.laeq60sDb)

        // The stop reaches the running instance as a second start command with id 2.
        service.onStartCommand(Intent(app, MeasurementService::class.java).setAction(MeasurementService.ACTION_STOP), 0, 2)
        waitFor("the stop") { shadowOf(service).isStoppedBySelf }
        val minutes = runBlocking { container.measurements.allMinutes() }
        assertEquals(level, minutes.first().laeqDb, 0.3)
        assertEquals(level, minutes.first().l90Db, 0.3)
        assertFalse(minutes.first().calibrated)
        val event = runBlocking { container.measurements.allEvents() }.single()
        // The burst is 100 times louder, which adds 20·log10(100) = 40 dB.
        assertEquals(level + 40, event.lafMaxDb, 0.5)
        val row = runBlocking { container.measurements.measurementsFlow().first() }.single()
        assertNotNull(row.endMs)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertFalse(container.live.value.running)
    }

    @Test
    fun aLoudVehicleWhileUnterwegsRaisesTheSehrLautAlert() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A low engine note, 50 dB over the background for three seconds.
        feedAudio(20.0, QUIET, burstFrom = 12.0, burstTo = 15.0, burstAmp = 0.3, burstHz = 150.0)
        val intent = Intent(app, MeasurementService::class.java).putExtra(MeasurementService.EXTRA_UNTERWEGS, true)
        val service = Robolectric.buildService(MeasurementService::class.java, intent).create().startCommand(0, 1).get()
        var alert: Intent? = null
        waitFor("the loud alert") {
            // nextStartedService removes each intent it returns, so the first alert is kept and
            // any other start intents are dropped.
            alert = alert ?: shadowOf(app).nextStartedService?.takeIf { it.action == MeasurementService.ACTION_LOUD_ALERT }
            alert != null
        }
        // The alert intent is handed back to the service as Android would deliver it.
        service.onStartCommand(alert, 0, 2)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
        val title = posted.extras.getString("android.title")!!
        assertTrue(title, title.startsWith("Sehr laut: "))
    }

    private companion object {
        const val QUIET = 0.001
    }
}
