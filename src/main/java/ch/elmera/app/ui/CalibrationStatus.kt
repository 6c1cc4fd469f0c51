package ch.elmera.app.ui

import ch.elmera.app.data.CalibrationEntity

/**
 * Der Ist-Zustand der Mikrofon-Kalibrierung, wie er gespeichert ist.
 */
sealed interface CalibrationStatus {

    /** Noch keine Kalibrierung gespeichert. */
    data object NotCalibrated : CalibrationStatus

    /** Gespeicherte Kalibrierung mit Offset und Zeitpunkt. */
    data class Calibrated(val offsetDb: Double, val createdEpochMs: Long) : CalibrationStatus

    companion object {
        fun of(entity: CalibrationEntity?): CalibrationStatus =
            if (entity != null && entity.isCalibrated) {
                Calibrated(offsetDb = entity.offsetDb, createdEpochMs = entity.createdEpochMs)
            } else {
                NotCalibrated
            }
    }
}
