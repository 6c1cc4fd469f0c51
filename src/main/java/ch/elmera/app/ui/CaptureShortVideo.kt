/*
 * Wraps the platform video-capture contract, keeping its Uri input and success result, and only
 * adds extras to the intent it launches.
 */
package ch.elmera.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Videoaufnahme mit einer Höchstdauer von 10 s und hoher Qualität.
 */
internal class CaptureShortVideo : ActivityResultContracts.CaptureVideo() {
    /**
     * The limit extra counts seconds, and quality 1 asks for high quality.
     */
    override fun createIntent(context: Context, input: Uri): Intent =
        super.createIntent(context, input)
            .putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10)
            .putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
}
