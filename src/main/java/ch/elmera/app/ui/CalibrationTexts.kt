package ch.elmera.app.ui

import ch.elmera.dsp.calibration.EventFloor

/**
 * Texte rund um die Kalibrierung.
 */
object CalibrationTexts {

    /** Hinweis, dass jedes Mikrofon einzeln kalibriert wird. */
    const val PER_MICROPHONE = "Jedes Mikrofon wird für sich kalibriert: hier das unten genannte."

    /** Bestätigung „Übernehmen". */
    fun saved(a: EventFloor.Adjustment): String =
        "Kalibrierung gespeichert (${EventFloor.signed(a.deltaDb)} dB)."

    /** „N Minuten", mit Einzahl für 1. */
    fun minutes(n: Int): String = if (n == 1) "1 Minute" else "$n Minuten"

    /** Frage nach dem Umrechnen alter Messungen, mit genannter Anzahl. */
    fun recalScope(minutes: Int): String =
        "${minutes(minutes)} ${if (minutes == 1) "wird" else "werden"} mit der neuen Kalibrierung " +
            "umgerechnet. Die Originalwerte bleiben."

    /** Ergebnis der Anpassung. */
    fun recalDone(minutes: Int): String = "${minutes(minutes)} angepasst."

    /** Mikrofonzeile ohne das Präfix „Mikrofon: ". */
    fun microphoneLine(status: String): String = status.removePrefix("Mikrofon: ")

    /** „Zurücksetzen". */
    const val RESET = "Zurückgesetzt. Die Werte sind wieder Richtwerte."

    /** Frage nach dem Anpassen alter Messungen. */
    const val RECAL_QUESTION = "Alte Messungen anpassen?"
}
