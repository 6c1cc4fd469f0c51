package ch.elmera.app.audio

import android.content.Context
import android.media.AudioManager
import android.media.MediaRecorder

/**
 * The capture source: UNPROCESSED where the phone supports it (no gain control, no noise
 * suppression), otherwise VOICE_RECOGNITION, the least processed source every phone has. Its
 * name is stored with every minute and keys calibrations and the noise floor.
 */
object AudioSourceSelector {
    const val UNPROCESSED = "UNPROCESSED"
    const val VOICE_RECOGNITION = "VOICE_RECOGNITION"

    fun select(context: Context): String {
        val am = context.getSystemService(AudioManager::class.java)
        return if (am?.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED) == "true") UNPROCESSED
        else VOICE_RECOGNITION
    }

    /** The MediaRecorder.AudioSource constant of [source]. */
    fun id(source: String): Int =
        if (source == UNPROCESSED) MediaRecorder.AudioSource.UNPROCESSED else MediaRecorder.AudioSource.VOICE_RECOGNITION

    fun labelDe(source: String): String = when (source) {
        UNPROCESSED -> "Unbearbeitet (UNPROCESSED)"
        VOICE_RECOGNITION -> "Spracherkennung (VOICE_RECOGNITION)"
        else -> source
    }
}
