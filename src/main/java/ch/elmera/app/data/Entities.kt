package ch.elmera.app.data

import ch.elmera.dsp.MeasurementSpan
import ch.elmera.dsp.geo.LocationNoise

/** Row of `minutes`: a [ch.elmera.dsp.MinuteRecord] plus the microphone; missing levels are null. */
data class MinuteEntity(
    val id: Long = 0,
    val startEpochMs: Long,
    val startIso: String,
    val durationSeconds: Double,
    val laeqDb: Double?,
    val lafMaxDb: Double?,
    val lafMinDb: Double?,
    val l1Db: Double?,
    val l10Db: Double?,
    val l50Db: Double?,
    val l90Db: Double?,
    val eventCount: Int,
    val dominantCategory: String?,
    val categorySharesJson: String,
    val classifierFrames: Int,
    val calibrationId: Long?,
    val calibrationOffsetDb: Double,
    val audioSource: String,
    val calibrated: Boolean,
    val validSeconds: Double,
    val coverage: Double,
    val clockCorrections: Int,
    val origLaeqDb: Double? = null,
    val origLafMaxDb: Double? = null,
    val origLafMinDb: Double? = null,
    val origL1Db: Double? = null,
    val origL10Db: Double? = null,
    val origL50Db: Double? = null,
    val origL90Db: Double? = null,
    val recalibratedFromId: String? = null,
    val recalibrationOffsetDb: Double? = null,
    val localFloorDb: Double? = null,
    val windEventCount: Int = 0,
    val mic: String = "builtin",
)

/** Row of `events`: a [ch.elmera.dsp.NoiseEvent] plus the microphone; features flattened. */
data class EventEntity(
    val id: Long = 0,
    val startEpochMs: Long,
    val startIso: String,
    val durationSeconds: Double,
    val lafMaxDb: Double,
    val selDb: Double,
    val backgroundDb: Double,
    val thresholdDb: Double,
    val dominantCategory: String?,
    val dominantScore: Double,
    val topLabelsJson: String,
    val classifierFrames: Int,
    val calibrationId: Long?,
    val audioSource: String,
    val calibrated: Boolean,
    val minLevelDb: Double? = null,
    val origLafMaxDb: Double? = null,
    val origSelDb: Double? = null,
    val origBackgroundDb: Double? = null,
    val recalibratedFromId: String? = null,
    val recalibrationOffsetDb: Double? = null,
    val localFloorDb: Double? = null,
    val excessDb: Double? = null,
    val riseS: Double? = null,
    val decayS: Double? = null,
    val jaggedness: Double? = null,
    val midBandRiseDb: Double? = null,
    val lfShare: Double? = null,
    val lfFlutterDb: Double? = null,
    val wind: Boolean = false,
    val shape: String? = null,
    val mic: String = "builtin",
)

/**
 * Row of `calibrations`. A reset is stored as a row of its own ([METHOD_RESET], default offset),
 * so the history keeps it and the active calibration falls back to the default.
 */
data class CalibrationEntity(
    val id: Long = 0,
    val deviceModel: String,
    val audioSource: String,
    val offsetDb: Double,
    val method: String,
    val createdEpochMs: Long,
    val createdIso: String,
    val notes: String = "",
    val referenceDb: Double? = null,
    val measuredRawDb: Double? = null,
    val stdDevDb: Double? = null,
    val durationSeconds: Double? = null,
    val calibratorNominalDb: Double? = null,
    val toneFrequencyHz: Double? = null,
    val tonality: Double? = null,
    val warnings: String = "",
    val mic: String = "builtin",
    val micLabel: String? = null,
) {
    val isCalibrated: Boolean get() = method != METHOD_RESET

    companion object {
        const val METHOD_RESET = "reset"
    }
}

/** A measurement as listed: its span, the shared point and whether it is still running. */
data class Measurement(
    val id: Long,
    val span: MeasurementSpan,
    val point: LocationNoise.Point?,
    val isRunning: Boolean,
)

/** The shared point of a measurement; none while unterwegs or without a complete position. */
fun MeasurementEntity.sharedPoint(): LocationNoise.Point? {
    if (unterwegs) return null
    val e = pointE ?: return null
    val n = pointN ?: return null
    val sigma = sigmaM ?: return null
    return LocationNoise.Point(e, n, sigma)
}

/** Default classifier interval in seconds: one 0.975 s window per second. */
const val DEFAULT_INTERVAL_S = 1

/** Turns the legacy event threshold into the event excess. */
object SettingsMigration {
    const val DEFAULT_EXCESS_DB = 6.5

    /** No legacy value: the default; otherwise the old threshold, kept in the 3..20 dB range. */
    fun migrate(legacy: Double?): Double = legacy?.coerceIn(AppSettings.EVENT_EXCESS_MIN, AppSettings.EVENT_EXCESS_MAX) ?: DEFAULT_EXCESS_DB
}
