package ch.elmera.app.ui

import ch.elmera.dsp.calibration.Recalibration

/**
 * Ein Re-Kalibrierungs-Angebot: Ziel, betroffenes Mikro, Dauer in Minuten und
 * Anzahl der Ereignisse.
 */
data class RecalOffer(
    val target: Recalibration.Target,
    val mic: String,
    val minutes: Int,
    val events: Int,
)
