/*
 * Checks under Robolectric that the layout and string IDs resolve to the app's resources, and that
 * the FileProvider turns files in the camera and export cache folders into content URIs.
 */
package ch.elmera.app

import android.app.Application
import android.view.LayoutInflater
import android.widget.Button
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun theHandWrittenIdsResolveToTheAppsResources() {
        assertEquals("Weniger Lärm", context.getString(R.string.app_name))
        // Inflated without a parent, the layout's root is the button itself, so its id and text
        // can be read directly.
        val button = LayoutInflater.from(context).inflate(R.layout.report_widget, null)
        assertEquals(R.id.report_widget_button, button.id)
        assertEquals(context.getString(R.string.report_now_label), (button as Button).text.toString())
    }

    @Test
    fun theFileProviderSharesTheCameraAndExportFolders() {
        // The authority comes from the package name, so the expected URI assumes ch.elmera.app.
        val authority = "${context.packageName}.fileprovider"
        for (dir in listOf("camera", "export")) {
            // Only the folder is created, not a.jpg.
            val file = File(File(context.cacheDir, dir).apply { mkdirs() }, "a.jpg")
            val uri = FileProvider.getUriForFile(context, authority, file)
            assertEquals("content://ch.elmera.app.fileprovider/$dir/a.jpg", uri.toString())
        }
    }
}
