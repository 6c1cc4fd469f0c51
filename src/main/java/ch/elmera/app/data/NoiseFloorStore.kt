package ch.elmera.app.data

import ch.elmera.dsp.Acoustics
import ch.elmera.dsp.NoiseFloor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Holds the noise-floor estimate for one audio source over the pure
 * [NoiseFloor] core and exposes the resulting limit for the active
 * calibration.
 */
class NoiseFloorStore(
    private val dao: MeasurementDao,
    activeCalibration: Flow<CalibrationEntity?>,
    val audioSource: String,
    private val scope: CoroutineScope
) {
    /**
     * Kept raw, so a calibration change re-derives the limit without a new database read.
     */
    private val estimate: MutableStateFlow<NoiseFloor.Estimate?> = MutableStateFlow(null)

    /**
     * The limit for the current estimate and the active calibration's offset
     * (the default offset when none is active). Null until an estimate exists.
     */
    val limit: StateFlow<NoiseFloor.Limit?> = combine(
        estimate,
        activeCalibration
    ) { e, cal ->
        e?.let {
            // Recomputed whenever either the estimate or the active calibration emits.
            NoiseFloor.Limit(
                it,
                cal?.offsetDb ?: Acoustics.DEFAULT_CALIBRATION_OFFSET_DB
            )
        }
    }.stateIn(scope, SharingStarted.Eagerly, null)

    fun refresh() {
        scope.launch {
            // A compute that returns null clears the estimate; only a thrown read keeps the prior
            // one.
            estimate.value =
                try {
                    compute(dao, audioSource)
                } catch (e: Exception) {
                    // A failed read keeps the prior estimate.
                    estimate.value
                }
        }
    }

    companion object {
        /**
         * Null below 60 candidate minutes or when no row exists at the rank.
         *
         * Returns the raw, calibration-independent L90; the calibration is
         * applied in the [limit] combine, not here.
         */
        suspend fun compute(
            dao: MeasurementDao,
            source: String
        ): NoiseFloor.Estimate? {
            val n = dao.noiseFloorMinuteCount(source)
            if (n < 60) return null
            // The count and the rank read are separate queries. Rows can change in between, so the
            // read may find nothing at the rank.
            val rawL90 =
                dao.noiseFloorRawL90At(
                    source,
                    NoiseFloor.rankIndex(n)
                ) ?: return null
            return NoiseFloor.Estimate(source, rawL90, n)
        }
    }
}
