package ch.elmera.dsp.calibration

import ch.elmera.dsp.MinuteRecord
import ch.elmera.dsp.NoiseEvent

/**
 * Rechnet gespeicherte Minuten und Ereignisse auf eine neue Kalibrierung um: absolute Pegel
 * verschieben sich um die Änderung des Offsets, Differenzen (Überschuss) bleiben. Die ersten
 * Originalwerte, ihr Offset und ihre Kalibrierung bleiben über weitere Umrechnungen erhalten.
 */
object Recalibration {
    data class Target(val id: Long, val offsetDb: Double, val source: String)

    /** Kennung einer Herkunft ohne Kalibrierung (Standard-Offset). */
    const val DEFAULT_FROM = "default"

    fun recalibrate(m: MinuteRecord, t: Target): MinuteRecord {
        val delta = t.offsetDb - m.calibrationOffsetDb
        val shifted = m.levels.shifted(delta)
        return m.copy(
            laeqDb = shifted.laeqDb, lafMaxDb = shifted.lafMaxDb, lafMinDb = shifted.lafMinDb,
            l1Db = shifted.l1Db, l10Db = shifted.l10Db, l50Db = shifted.l50Db, l90Db = shifted.l90Db,
            localFloorDb = m.localFloorDb + delta,
            calibrationId = t.id,
            calibrationOffsetDb = t.offsetDb,
            calibrated = true,
            origLevels = m.origLevels ?: m.levels,
            recalibratedFromId = m.recalibratedFromId ?: from(m.calibrationId),
            recalibrationOffsetDb = m.recalibrationOffsetDb ?: m.calibrationOffsetDb,
        )
    }

    /** Ereignisse speichern keinen Offset: [oldOffsetDb] ist der ihrer Kalibrierung. */
    fun recalibrate(e: NoiseEvent, oldOffsetDb: Double, t: Target): NoiseEvent {
        val delta = t.offsetDb - oldOffsetDb
        val shifted = e.levels.shifted(delta)
        return e.copy(
            lafMaxDb = shifted.lafMaxDb, selDb = shifted.selDb, backgroundDb = shifted.backgroundDb,
            thresholdDb = e.thresholdDb + delta,
            features = e.features?.let { it.copy(localFloorDb = it.localFloorDb + delta) },
            calibrationId = t.id,
            calibrated = true,
            origLevels = e.origLevels ?: e.levels,
            recalibratedFromId = e.recalibratedFromId ?: from(e.calibrationId),
            recalibrationOffsetDb = e.recalibrationOffsetDb ?: oldOffsetDb,
        )
    }

    private fun from(calibrationId: Long?) = calibrationId?.toString() ?: DEFAULT_FROM
}
