package ch.elmera.app.ui

import ch.elmera.dsp.calibration.CalibrationResult

/** UI-Zustand der Kalibrier-Assistenten. */
internal data class CalUiState(
    val running: CalMode? = null,
    val progress: Float = 0f,
    val remainingSeconds: Int = 0,
    val currentDb: Double? = null,
    val referenceResult: CalibrationResult? = null,
    val referenceWindowSeconds: Int = 30,
    val calibratorResult: CalibrationResult? = null,
    val calibratorNominalDb: Double = 94.0,
    val noiseFloorDb: Double? = null,
    val message: String? = null,
    /** Anzeigename des gewählten Mikrofons. */
    val microphone: String? = null,
    val recalOffer: RecalOffer? = null,
)
