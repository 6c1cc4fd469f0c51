/*
 * create ignores its context and always returns NoAudioTap.
 */
package ch.elmera.app.edition

import android.content.Context
import ch.elmera.app.audio.AudioTap
import ch.elmera.app.audio.NoAudioTap

/** Offene Edition: kein Live-Audio. */
object AudioTapProvider {
    fun create(context: Context): AudioTap = NoAudioTap
}
