package ch.elmera.app.service

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import ch.elmera.app.container
import ch.elmera.dsp.Acoustics
import kotlin.math.PI
import kotlin.math.log10
import kotlin.math.sin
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

    /** [seconds] of a quiet 1 kHz tone with [burst] (start s, end s, Hz, amplitude), then the end of input. */
    private fun feed(seconds: Double, burst: DoubleArray) {
        var n = 0L
        val total = (seconds * 48_000).toLong()
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInFloatArray(audioData: FloatArray, offsetInFloats: Int, sizeInFloats: Int, isBlocking: Boolean): Int {
                    if (n >= total) return 0
                    val count = minOf(sizeInFloats.toLong(), total - n).toInt()
                    for (i in 0 until count) {
                        val t = (n + i) / 48_000.0
                        val loud = t >= burst[0] && t < burst[1]
                        audioData[offsetInFloats + i] =
                            (if (loud) burst[3] * sin(2 * PI * burst[2] * t) else QUIET * sin(2 * PI * 1000 * t)).toFloat()
                    }
                    n += count
                    return count
                }
            }
        }
    }

    @After
    fun tearDown() = ShadowAudioRecord.clearSource()

    private fun waitFor(what: String, condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 60_000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    @Test
    fun aMeasurementStoresItsMinuteAndEventAndStopsCleanly() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        feed(66.0, doubleArrayOf(62.0, 63.0, 1000.0, 0.1))
        val controller = Robolectric.buildService(MeasurementService::class.java, Intent(app, MeasurementService::class.java))
        val service = controller.create().startCommand(0, 1).get()
        val container = app.container

        waitFor("two minutes") { runBlocking { container.measurements.allMinutes().isNotEmpty() } }
        assertTrue(container.live.value.running)
        val level = 20 * log10(QUIET / Math.sqrt(2.0)) + Acoustics.DEFAULT_CALIBRATION_OFFSET_DB
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertTrue(notification.extras.getString("android.text")!!.contains("dB(A) in der letzten Minute"))
        assertNotNull(container.live.value.laeq60sDb)

        service.onStartCommand(Intent(app, MeasurementService::class.java).setAction(MeasurementService.ACTION_STOP), 0, 2)
        waitFor("the stop") { shadowOf(service).isStoppedBySelf }
        val minutes = runBlocking { container.measurements.allMinutes() }
        assertEquals(level, minutes.first().laeqDb, 0.3)
        assertEquals(level, minutes.first().l90Db, 0.3)
        assertFalse(minutes.first().calibrated)
        val event = runBlocking { container.measurements.allEvents() }.single()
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
        feed(20.0, doubleArrayOf(12.0, 15.0, 150.0, 0.3))
        val intent = Intent(app, MeasurementService::class.java).putExtra(MeasurementService.EXTRA_UNTERWEGS, true)
        val service = Robolectric.buildService(MeasurementService::class.java, intent).create().startCommand(0, 1).get()
        var alert: Intent? = null
        waitFor("the loud alert") {
            alert = alert ?: shadowOf(app).nextStartedService?.takeIf { it.action == MeasurementService.ACTION_LOUD_ALERT }
            alert != null
        }
        service.onStartCommand(alert, 0, 2)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
        val title = posted.extras.getString("android.title")!!
        assertTrue(title, title.startsWith("Sehr laut: "))
    }

    private companion object {
        const val QUIET = 0.001
    }
}
