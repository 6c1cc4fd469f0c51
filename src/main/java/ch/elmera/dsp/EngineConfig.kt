package ch.elmera.dsp

import java.time.ZoneId

/**
 * Einstellungen einer Messung: Kalibrierung, Quelle, Zeitzone der ISO-Stempel und die
 * DSP-Einstellungen (Standardwerte wie in den App-Einstellungen).
 */
data class EngineConfig(
    val offsetDb: Double,
    val calibrated: Boolean,
    val calibrationId: Long?,
    val source: String,
    val eventsEnabled: Boolean = true,
    val zone: ZoneId = ZoneId.systemDefault(),
    val sampleRate: Int = 48_000,
    val eventExcessDb: Double = 6.5,
    val eventMinLevelDb: Double = 30.0,
    val localFloorWindowSeconds: Double = 30.0,
    val windLfShareMin: Double = 0.93,
    val windFlutterMinDb: Double = 4.5,
    val classifierEnabled: Boolean = true,
    val classifierNormalize: Boolean = true,
    val classifierIntervalSeconds: Double = 1.0,
)
