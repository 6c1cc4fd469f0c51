package ch.elmera.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import ch.elmera.app.service.MeasurementService
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** Test audio: [seconds] of a 1 kHz tone at [amp], louder by [burstAmp] during [burstFrom]..[burstTo]. */
fun feedAudio(seconds: Double, amp: Double, burstFrom: Double = -1.0, burstTo: Double = -1.0, burstAmp: Double = amp, burstHz: Double = 1000.0) {
    var n = 0L
    val total = (seconds * 48_000).toLong()
    ShadowAudioRecord.setSourceProvider {
        object : ShadowAudioRecord.AudioRecordSource {
            override fun readInFloatArray(audioData: FloatArray, offsetInFloats: Int, sizeInFloats: Int, isBlocking: Boolean): Int {
                if (n >= total) return 0
                val count = minOf(sizeInFloats.toLong(), total - n).toInt()
                for (i in 0 until count) {
                    val t = (n + i) / 48_000.0
                    val loud = t >= burstFrom && t < burstTo
                    audioData[offsetInFloats + i] = ((if (loud) burstAmp * sin(2 * PI * burstHz * t) else amp * sin(2 * PI * 1000 * t))).toFloat()
                }
                n += count
                return count
            }
        }
    }
}

/** Waits, running the main looper, until [condition] holds. */
fun waitFor(what: String, condition: () -> Boolean) {
    val until = System.currentTimeMillis() + 60_000
    while (!condition()) {
        shadowOf(Looper.getMainLooper()).idle()
        check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

/** Runs the measurement service for the next start intent the app sent, as Android would. */
fun startRequestedService(app: Application): MeasurementService {
    var intent: Intent? = null
    waitFor("a service start") {
        intent = shadowOf(app).nextStartedService
        intent != null
    }
    return Robolectric.buildService(MeasurementService::class.java, intent).create().startCommand(0, 1).get()
}

/** Hands every start intent the app sent since to the running [service]. */
fun deliverStarts(app: Application, service: MeasurementService) {
    while (true) {
        val next = shadowOf(app).nextStartedService ?: return
        service.onStartCommand(next, 0, 2)
    }
}

/**
 * Forgets the application that AndroidViewModelFactory keeps statically, so the next test's view
 * models get that test's application (a phone's process has only one).
 */
fun releaseViewModelFactory() = androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java
    .getDeclaredField("_instance").run { isAccessible = true; set(null, null) }

/** Answers the activity's pending permission request with [granted]. */
fun answerPermissions(activity: Activity, granted: Boolean) {
    val request = shadowOf(activity).lastRequestedPermission
    if (granted) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
    val results = IntArray(request.requestedPermissions.size) { if (granted) 0 else -1 }
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
}

/** The upload stand-in for a whole test class, with the app's API base pointed at it. */
class UploadServer : org.junit.rules.ExternalResource() {
    lateinit var server: ch.elmera.stubs.UploadStandIn

    override fun before() {
        server = ch.elmera.stubs.UploadStandIn().start()
        System.setProperty(ch.elmera.app.upload.UploadModule.API_BASE_PROPERTY, "http://127.0.0.1:${server.port}")
    }

    override fun after() {
        server.stop()
        System.clearProperty(ch.elmera.app.upload.UploadModule.API_BASE_PROPERTY)
    }
}
