package ch.elmera.app.ui

import ch.elmera.dsp.calibration.CalibrationMath
import java.time.ZoneId

/**
 * Reine Text-Bildung des Kalibrierungs-Banners. Werte deutsch mit Komma und Vorzeichen
 * (siehe [CalibrationMath.deviationFromDefault]). Die Zeitzone für das Datum kommt über
 * [zone] (Standard: systemweit).
 */
object CalibrationBannerTexts {
    /** Geschütztes Leerzeichen — Zahl und Einheit brechen nicht auseinander. */
    private const val NBSP = '\u00A0'
    const val NOT_CALIBRATED =
        "Telefon nicht kalibriert – Werte sind Richtwerte (±${NBSP}5${NBSP}dB)."
    /**
     * This must match the lead literal in CalibrationBanner, which cuts this suffix off to set it
     * in semibold.
     */
    const val POINTER = "Kalibrieren${NBSP}›"
    const val OPEN_LABEL = "Kalibrieren öffnen"

    /** Semantik für TalkBack: der sichtbare Text, ohne Zeiger. */
    fun spoken(status: CalibrationStatus, zone: ZoneId = ZoneId.systemDefault()): String =
        text(status, pointer = false, zone)

    /**
     * The deviation is formatted by CalibrationDeviation.signed, so a deviation under 0.05 dB
     * shows "0,0" without a sign.
     */
    fun calibrated(offsetDb: Double, createdEpochMs: Long, zone: ZoneId = ZoneId.systemDefault()) =
        "Telefon kalibriert: ${CalibrationDeviation.signed(CalibrationMath.deviationFromDefault(offsetDb))}" +
            "${NBSP}dB · ${Fmt.date(createdEpochMs, zone)}"

    /** [pointer] = der Banner ist klickbar. Nur der nicht kalibrierte Zustand
     *  hängt den Zeiger ("Kalibrieren ›") an; der kalibrierte Text bleibt ohne Zeiger. */
    fun text(status: CalibrationStatus, pointer: Boolean, zone: ZoneId = ZoneId.systemDefault()): String =
        when (status) {
            is CalibrationStatus.Calibrated -> calibrated(status.offsetDb, status.createdEpochMs, zone)
            // A normal space before the pointer lets the line wrap there, while the NBSP keeps
            // "Kalibrieren ›" together.
            CalibrationStatus.NotCalibrated ->
                if (pointer) "$NOT_CALIBRATED $POINTER" else NOT_CALIBRATED
        }
}
