package ch.elmera.app.ui

import ch.elmera.app.upload.ReportLevel
import ch.elmera.dsp.LafTick
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.log10
import kotlin.math.pow

/**
 * Averages the energy of all valid LAF steps since opening into a
 * ReportLevel: the LAF peak, the energy mean (Leq) in dB and the open
 * duration in seconds (1 to 600).
 *
 * Thread-safe: steps and [reset] may come from different threads.
 */
class ReportLevelMeter(private val clock: () -> Long = System::currentTimeMillis) {
    private val flow = MutableStateFlow(ReportLevelNow())
    val now: StateFlow<ReportLevelNow> = flow

    private var openedMs = clock()
    private var sumEnergy = 0.0
    private var steps = 0
    private var peak = Double.NEGATIVE_INFINITY
    private var calibrated = false

    /** Starts counting anew from now. */
    @Synchronized
    fun reset() {
        openedMs = clock()
        sumEnergy = 0.0
        steps = 0
        peak = Double.NEGATIVE_INFINITY
        calibrated = false
        // Also clears calibrated, so it must be set again after each reset.
        flow.value = ReportLevelNow()
    }

    @Synchronized
    fun setCalibrated(value: Boolean) {
        calibrated = value
    }

    /** One LAF step. Invalid or non-finite values do not count. */
    @Synchronized
    fun step(lafDb: Double, lafMaxDb: Double, leqDb: Double, valid: Boolean) {
        if (!valid || lafDb.isInfinite() || lafDb.isNaN() ||
            lafMaxDb.isInfinite() || lafMaxDb.isNaN() ||
            leqDb.isInfinite() || leqDb.isNaN()
        ) {
            // Clears the current LAF but keeps the peak and counts nothing.
            flow.value = flow.value.copy(lafDb = null)
            return
        }
        // Averages energy, not dB. Steps of 60 and 70 dB give 1e6 and 1e7, a mean of 5.5e6 and a
        // Leq of 67.4 dB rather than 65.
        sumEnergy += 10.0.pow(leqDb / 10.0)
        steps++
        if (lafMaxDb > peak) peak = lafMaxDb
        flow.value = ReportLevelNow(lafDb = lafDb, peakDb = peak)
    }

    fun step(t: LafTick) = step(t.lafDb, t.lafMaxDb, t.leqDb, t.valid)

    /** The level shown now, or null while there is none. */
    val displayedDb: Double? get() = flow.value.lafDb

    /** The level as one spoken sentence. */
    val accessibilityLabel: String get() = reportLevelDescription(flow.value)

    /** The current averages as a ReportLevel; null while no valid step has been counted. */
    @Synchronized
    fun level(atMs: Long = clock()): ReportLevel? {
        if (steps == 0) return null
        val leq = 10.0 * log10(sumEnergy / steps)
        // Whole seconds, rounded down. 2500 ms gives 2, and under 1 s or a clock going back gives
        // 1.
        val dur = ((atMs - openedMs) / 1000).toInt().coerceIn(1, ReportLevel.MAX_SECONDS)
        return ReportLevel(
            ReportLevel.round1(peak),
            ReportLevel.round1(leq),
            dur,
            calibrated
        )
    }
}
