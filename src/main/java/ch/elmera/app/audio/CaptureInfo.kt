package ch.elmera.app.audio

/** Was wird gemessen — Quelle, Abtastrate (Hz), Encoding und aktive Effekte. */
data class CaptureInfo(
    val source: String,
    val sampleRate: Int,
    val encoding: String,
    val effects: List<String>,
    /** Geroutetes physisches Eingabegeraet. */
    val inputDevice: String = "unbekannt",
    /** Die getroffene Mikrofonwahl. */
    val mic: MicChoice.Resolution = MicChoice.resolve(null, emptyList()),
)
