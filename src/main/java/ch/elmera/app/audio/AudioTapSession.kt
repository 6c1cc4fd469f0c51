package ch.elmera.app.audio

/**
 * Metadaten der laufenden Capture-Session: Quelle, Encoding, Effekte und
 * Eingabegeraet plus die DSP-Einstellungen der Messung.
 */
data class AudioTapSession(
    val startedAtMs: Long,
    val audioSource: String,
    val encoding: String,
    val effects: List<String>,
    /** Geroutetes physisches Eingabegeraet (Label, z.B. "USB-Mikrofon (...)"). */
    val inputDevice: String = "unbekannt",
    // --- DSP / Messverfahren ---
    // Kalibrierprofil (kann null sein).
    val calibrationId: Long?,
    val calibrationOffsetDb: Double,
    val calibrated: Boolean,
    val eventExcessDb: Double,
    val localFloorWindowSeconds: Double,
    val eventMinLevelDb: Double,
    val windLfShareMin: Double,
    val windFlutterMinDb: Double,
    val classifierEnabled: Boolean,
    val classifierNormalize: Boolean,
    val classifierIntervalSeconds: Double,
)
