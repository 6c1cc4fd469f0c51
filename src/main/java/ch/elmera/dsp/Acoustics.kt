package ch.elmera.dsp

/** Akustische Konstanten. */
object Acoustics {
    /**
     * Standard-Umrechnung von dBFS (Effektivwert, Vollaussteuerung ±1) in dB(A), solange nicht
     * kalibriert: Androids Referenz für Mikrofone, ein 1-kHz-Ton von 90 dB SPL ergibt einen
     * Effektivwert von 2500 bei 16 bit, also −22,4 dBFS.
     */
    const val DEFAULT_CALIBRATION_OFFSET_DB = 112.4
}
