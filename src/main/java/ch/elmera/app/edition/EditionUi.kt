package ch.elmera.app.edition

import android.content.Context
import androidx.compose.runtime.Composable

/** Open Edition: audio is never recorded or transmitted; the UI hooks below
 *  render nothing. */
object EditionUi {
    /**
     * German user text; ABOUT_AUDIO repeats the second sentence of MIC_LINE, so a wording change
     * belongs in both.
     */
    const val ABOUT_AUDIO = "Es wird nie Audio gespeichert oder gesendet."

    /** The microphone line. */
    const val MIC_LINE =
        "Die App braucht das Mikrofon. Es wird nie Audio gespeichert oder gesendet."

    /** No overlay in the open edition. */
    @Composable
    fun Overlay() {}

    /** No banner in the open edition. */
    @Composable
    fun Banner() {}

    /** No recording note in the open edition. */
    @Composable
    fun RecordingNote() {}

    /** No extra settings section in the open edition. */
    @Composable
    fun SettingsSection() {}

    /** No storage notice in the open edition. */
    @Composable
    fun StorageNotice() {}

    /** No event marker in the open edition. */
    @Composable
    fun EventMarker(timeMs: Long) {}

    /** Nothing to refuse in the open edition: always null. */
    fun startRefusal(context: Context): String? = null
}
