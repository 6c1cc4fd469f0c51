/*
 * Exercises the noise report flow of MainActivity under Robolectric. The main case builds a full
 * report with place, compass direction, photo, category, count and level, queues it and then
 * uploads it to a local server. Other cases check that the simple dialog queues its report, that
 * the notification, widget and shortcut all open the report, and the categories a loud-alert tap
 * suggests. Location and the rotation sensor are faked through Robolectric shadows, and the camera
 * is answered by writing a JPEG where it was told to. UploadServer is a class rule, so every test
 * in the class posts to the same server, and queued reports are read from the container's
 * upload.reports state.
 */
package ch.elmera.app.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.widget.Button
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import ch.elmera.app.R
import ch.elmera.app.alert.LoudAlertNotifier
import ch.elmera.app.answerPermissions
import ch.elmera.app.UploadServer
import androidx.activity.compose.setContent
import ch.elmera.app.container
import ch.elmera.app.location.LocationPolicy
import ch.elmera.app.report.ReportWidget
import ch.elmera.app.service.LiveEvent
import ch.elmera.app.waitFor
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

@RunWith(RobolectricTestRunner::class)
class ReportFlowTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val activity get() = compose.activity
    private val app get() = activity.application

    /**
     * Called before the report opens, so the report finds a last known GPS location and a rotation
     * vector sensor to listen to.
     */
    private fun giveLocationAndCompass() {
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 46.9480; longitude = 7.4474; accuracy = 8f
                // Both clocks stamp the location as taken just now.
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            },
        )
        val sm = app.getSystemService(SensorManager::class.java)
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
    }

    private fun sendCompass() {
        val sm = app.getSystemService(SensorManager::class.java)
        val event = SensorEventBuilder.newBuilder()
            .setSensor(sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR))
            .setValues(floatArrayOf(0f, 0f, 0.3827f, 0.9239f, 0f)) // turned 45° about the vertical
            .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
            .build()
        // Only listeners already registered receive the event, so this is sent after the report
        // dialog has started listening.
        shadowOf(sm).sendSensorEventToListeners(event)
    }

    /**
     * Clicks the nodes of [matcher] one by one until [done]: the dialog's sizing pass leaves an
     * unplaced twin of its content that takes no clicks.
     */
    private fun clickShown(matcher: SemanticsMatcher, done: () -> Boolean = { true }) {
        compose.waitForIdle()
        val nodes = compose.onAllNodes(matcher)
        // Tries the last match first; a node that cannot scroll makes performScrollTo throw, which
        // runCatching ignores. The loop stops at the first click after which done holds and
        // returns quietly if none does.
        for (i in nodes.fetchSemanticsNodes().indices.reversed()) {
            runCatching { nodes[i].performScrollTo() }
            nodes[i].performClick()
            compose.waitForIdle()
            if (done()) return
        }
    }

    /** Answers the camera with a small JPEG written where it was asked to. */
    private fun takePhoto() {
        var camera = shadowOf(activity).nextStartedActivityForResult
        // Other activities may have been started for result before the camera, so the queue is
        // read until the image-capture intent comes up.
        while (camera.intent.action != android.provider.MediaStore.ACTION_IMAGE_CAPTURE) camera = shadowOf(activity).nextStartedActivityForResult
        @Suppress("DEPRECATION")
        val output = camera.intent.getParcelableExtra<android.net.Uri>(android.provider.MediaStore.EXTRA_OUTPUT)!!
        // The app's file lives in cacheDir/camera under the last path segment of the URI it passed
        // as EXTRA_OUTPUT, so the JPEG is written there.
        val file = File(File(app.cacheDir, "camera"), output.lastPathSegment!!)
        // A blank 64 by 48 bitmap compressed at quality 90 makes a small but valid JPEG.
        file.outputStream().use { android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
        // RESULT_OK with an empty intent, because with EXTRA_OUTPUT the image travels only in the
        // file.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
    }

    @Test
    fun aReportWithPlaceDirectionLevelCountAndPhotoIsQueuedAndDelivered() {
        giveLocationAndCompass()
        ch.elmera.app.feedAudio(30.0, amp = 0.05)
        compose.onNodeWithText(REPORT_BUTTON).performScrollTo().performClick()
        // Reports are shared: the first one asks.
        compose.onNodeWithText("Report noise", substring = true).performClick()
        // Grants whatever permission the report asks for next.
        answerPermissions(activity, granted = true)
        compose.waitForIdle()
        // Sent only now that the open report is listening to the rotation sensor.
        sendCompass()
        // Done once the camera directory exists, which shows the app prepared the output file
        // before launching the camera.
        clickShown(hasText("Foto") and hasClickAction()) { File(app.cacheDir, "camera").exists() }
        takePhoto()
        waitFor("the photo") { compose.onAllNodes(hasText("Neues Foto")).fetchSemanticsNodes().isNotEmpty() }
        clickShown(hasText("Auto") and hasClickAction()) { compose.onAllNodes(hasText("Auto") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        // The count starts at 1, as the simple dialog test shows, so two increments give 3; each
        // click waits for the next content description.
        clickShown(hasContentDescription("Anzahl erhöhen")) { compose.onAllNodes(hasContentDescription("Anzahl 2")).fetchSemanticsNodes().isNotEmpty() }
        clickShown(hasContentDescription("Anzahl erhöhen")) { compose.onAllNodes(hasContentDescription("Anzahl 3")).fetchSemanticsNodes().isNotEmpty() }
        // The placeholder '– dB(A)' disappears once the report meter has a level from the fed
        // audio, so the level is known before publishing.
        waitFor("the level") { compose.onAllNodes(hasText("– dB(A)")).fetchSemanticsNodes().isEmpty() }
        clickShown(hasText(app.getString(R.string.report_publish)) and hasClickAction()) { app.container.upload.reports.state.value.pending.isNotEmpty() }
        waitFor("the queued report") { app.container.upload.reports.state.value.pending.isNotEmpty() }

        val r = app.container.upload.reports.state.value.pending.single()
        assertEquals("auto", r.category)
        assertEquals(3, r.count)
        assertEquals(46.9480, r.lat, 1e-6)
        assertNotNull(r.cell)
        assertNotNull(r.direction)
        assertNotNull(r.media)
        // The photo is expected as a file under filesDir in ReportPhotos.DIR, named by the
        // report's media field.
        assertTrue(File(File(app.filesDir, ReportPhotos.DIR), r.media!!).isFile)
        assertNotNull(r.level)

        // Running the uploader directly sends the queue to this class's server without scheduling.
        runBlocking { app.container.upload.uploader.run() }
        // The server keeps records per device and per kind; the single device's single report must
        // arrive with count 3.
        val delivered = server.devices.values.single().records.getValue("reports").values.single()
        assertEquals("3", delivered["count"].toString())
    }

    @Test
    fun theSimpleReportDialogQueuesItsReportBeforeItSaysSo() {
        var queued = false
        compose.runOnUiThread {
            // The dialog is set as the whole content with a location result already given, so no
            // permission, location or sensor setup is needed.
            activity.setContent {
                ReportDialogContent(
                    null, false, ReportLevelMeter(), LocationPolicy.ReportOutcome.Fix(46.948, 7.4474, 8.0, "26000_12000"),
                    false, null, 0, emptyList(), false, false, null, null, true,
                    onCamera = {}, onShowDraft = {}, onQueued = { queued = true }, onCancel = {},
                )
            }
        }
        // Read right after the click without waiting: the report must already be in the queue when
        // the click returns, and onQueued must have been called as well.
        compose.onNodeWithText(REPORT_SEND).performClick()
        val report = app.container.upload.reports.state.value.pending.single()
        assertEquals("26000_12000", report.cell)
        assertEquals(1, report.count)
        assertTrue(queued)
    }

    @Test
    fun reportNowFromTheNotificationTheWidgetAndTheShortcutOpensTheReport() {
        // The notification's "Melden" button while measuring.
        val button = LoudAlerts.reportTap(app, running = true, unterwegs = false, moving = false)!!.button!!
        // savedIntent is the intent wrapped in the button's PendingIntent.
        val fromNotification = shadowOf(button).savedIntent
        // The widget's button.
        val widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(ReportWidget::class.java, R.layout.report_widget)
        // Clicking the widget's real view fires its PendingIntent, which Robolectric records as a
        // started activity.
        widgets.getViewFor(id).findViewById<Button>(R.id.report_widget_button).performClick()
        val fromWidget = shadowOf(app).nextStartedActivity
        // The static shortcut.
        val fromShortcut = shortcutIntent(app)
        for (intent in listOf(fromNotification, fromWidget, fromShortcut)) {
            assertEquals(ch.elmera.app.report.ReportNow.ACTION, intent.action)
            assertEquals(MainActivity::class.java.name, intent.component!!.className)
            // Taken before presetFrom runs, so epochMs at or after it shows the report time comes
            // from reading the intent, not from when the intent was built.
            val before = System.currentTimeMillis()
            val preset = LoudAlerts.presetFrom(intent)!!
            assertTrue(preset.epochMs >= before)
        }
        // The activity is on top: the tap reaches it as a new intent.
        val launch = activity.intent
        // onNewIntent is protected, so reflection makes it callable; it is run on the UI thread as
        // the system would run it.
        val onNewIntent = MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
        compose.runOnUiThread { onNewIntent.invoke(activity, fromWidget) }
        compose.onNodeWithText("Lärm melden").assertExists()
        // The activity replaced its intent; the test's scenario finds it by the launch intent.
        activity.intent = launch
    }

    @Test
    fun aLoudAlertTapSuggestsItsCategories() {
        LoudAlertNotifier(app).show(LiveEvent(1_000, 3_000, "loud_vehicle", false, 82.0))
        // The notifier hands its work to a service; the tap's PendingIntent travels in that start
        // as the 'alert_tap' extra.
        val alert = shadowOf(app).nextStartedService
        @Suppress("DEPRECATION")
        val tap = shadowOf(alert.getParcelableExtra<android.app.PendingIntent>("alert_tap")).savedIntent
        val preset = LoudAlerts.presetFrom(tap)!!
        // The preset keeps the event's start of 1_000 rather than the time of the tap, and
        // loud_vehicle suggests MOTORRAD before AUTO.
        assertEquals(1_000L, preset.epochMs)
        assertEquals(listOf(ch.elmera.app.upload.ReportCategory.MOTORRAD, ch.elmera.app.upload.ReportCategory.AUTO), preset.suggested)
    }

    /** The intent of the static shortcut in res/xml/shortcuts.xml. */
    private fun shortcutIntent(context: Context): Intent {
        val parser = context.resources.getXml(R.xml.shortcuts)
        // Walks the XML events to the first intent tag and builds the intent from its
        // android-namespace attributes; a file without one fails the test.
        while (parser.next() != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == org.xmlpull.v1.XmlPullParser.START_TAG && parser.name == "intent") {
                val ns = "http://schemas.android.com/apk/res/android"
                return Intent(parser.getAttributeValue(ns, "action")).setClassName(
                    parser.getAttributeValue(ns, "targetPackage"), parser.getAttributeValue(ns, "targetClass"),
                )
            }
        }
        error("no shortcut intent")
    }

    companion object {
        @get:ClassRule
        @JvmStatic
        val upload = UploadServer()
        /**
         * Read through the rule on every access, because the rule's server can be replaced, as
         * ShareAndMapTest does.
         */
        private val server get() = upload.server
    }
}
