package ch.elmera.app.audio

import ch.elmera.dsp.NoiseEvent

/** A listener on the live audio of a measurement, told about every stored event. */
interface AudioTap {
    /** A line the measurement notification adds, or null. */
    val notificationNote: String?

    /** [event] was stored as row [id]; it spans samples [startSample] to [endSample]. */
    fun onEventStored(id: Long, event: NoiseEvent, startSample: Long, endSample: Long)
}

/** Open edition: no live audio; nothing is kept or sent. */
object NoAudioTap : AudioTap {
    override val notificationNote: String? = null

    override fun onEventStored(id: Long, event: NoiseEvent, startSample: Long, endSample: Long) {}
}
