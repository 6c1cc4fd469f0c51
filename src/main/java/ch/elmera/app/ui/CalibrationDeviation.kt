package ch.elmera.app.ui

import ch.elmera.app.data.CalibrationEntity
import ch.elmera.dsp.calibration.CalibrationMath
import kotlin.math.abs
import kotlin.math.roundToLong
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Reine Bildung der Anzeigetexte zur Kalibrierungs-Abweichung: Komma statt Punkt,
 * mit Vorzeichen. Dazu ein toleranter Freitext-Parser, der Komma, Punkt, das
 * Unicode-Minus und ein angehängtes "dB" annimmt.
 */
object CalibrationDeviation {

    // Beschriftung, Hinweis und Texte der Sicherheitsabfrage.
    const val LABEL = "Abweichung vom Standard"
    const val NOT_CALIBRATED = "Nicht kalibriert (Standardwert)."
    const val CONFIRM_TITLE = "Wirklich speichern?"
    const val CONFIRM_SAVE = "Speichern"
    const val CONFIRM_CANCEL = "Abbrechen"

    /**
     * Abweichung auf 1 Nachkommastelle gerundet, mit Komma.
     * Der Betrag wird als ganze Zehntel-dB gerundet, Ganzes und Zehntel per
     * ganzzahliger Division gezogen. Das Vorzeichen wird NUR gesetzt, wenn der
     * gerundete Betrag ungleich 0 ist; 0,04 dB zeigt ohne Vorzeichen.
     * Minus als U+2212.
     */
    fun signed(deviationDb: Double): String {
        // Betrag in ganzen Zehntel-dB; das Vorzeichen hängt am ungerundeten Wert.
        val tenths = (abs(deviationDb) * 10).roundToLong()
        // Example: −0.96 gives 10 tenths, so ganz is 1 and frac is 0, shown as "−1,0". frac is
        // always 0..9, so one %d digit suffices. A NaN input makes roundToLong throw.
        val ganz = tenths / 10
        val frac = tenths % 10
        val zahl = String.format(java.util.Locale.GERMANY, "%d,%d", ganz, frac)
        return when {
            tenths == 0L -> zahl
            // This is reached only when the rounded amount is nonzero, so the unrounded sign
            // matches the shown number.
            deviationDb > 0.0 -> "+$zahl"
            else -> "\u2212$zahl"
        }
    }

    /** Abweichung vom Standard mit Einheit: z.B. "+5,0 dB". */
    fun ofOffset(offsetDb: Double): String = "${signed(CalibrationMath.deviationFromDefault(offsetDb))} dB"

    /** Aktive-Setting-Zeile: nicht kalibriert, sonst "Kalibriert am …: Abweichung vom Standard …". */
    fun activeLine(calibrated: Boolean, createdEpochMs: Long, method: String, offsetDb: Double): String =
        if (!calibrated) NOT_CALIBRATED
        else "Kalibriert am ${Fmt.dateTime(createdEpochMs)}: " +
            "Abweichung vom Standard ${ofOffset(offsetDb)} (${methodName(method)})"

    /** Name der Kalibrier-Methode. */
    fun methodName(method: String): String = when (method) {
        "reference_meter" -> "Messgerät"
        "acoustic_calibrator" -> "Kalibrator"
        "manual" -> "von Hand"
        CalibrationEntity.METHOD_RESET -> "zurückgesetzt"
        else -> method
    }

    /** Historien-Zeilen-Teil: "Abweichung −3,0 dB". */
    fun historyPart(offsetDb: Double): String = "Abweichung ${ofOffset(offsetDb)}"

    /**
     * Freitext parsen. Nimmt Komma oder Punkt, U+2212 als Minus sowie ein
     * optionales angehängtes "dB" und Leerraum. Ungültig oder
     * nicht-endlich (NaN/∞) liefert null.
     */
    fun parse(s: String): Double? {
        // The second trim removes the space left between the number and "dB", so "−3,5 dB" becomes
        // -3.5. Only "dB" in this exact case is stripped; "db" yields null. Thousands separators
        // such as "1.000,5" also yield null.
        val v = s.trim()
            .replace('\u2212', '-')
            .replace(',', '.')
            .removeSuffix("dB")
            .trim()
            .toDoubleOrNull()
        return if (v == null || v.isNaN() || v.isInfinite()) null else v
    }

    /** Manuelle Abweichung in Versatz umrechnen (null = ungültige Abweichung). */
    fun manualOffset(typed: String): Double? = parse(typed)?.let(CalibrationMath::offsetFromDeviation)

    /** Manuelle Maske vorbelegen im Komma-Format (bzw. leer wenn unkalibriert). */
    fun manualPrefill(calibrated: Boolean, offsetDb: Double?): String =
        if (calibrated && offsetDb != null) signed(CalibrationMath.deviationFromDefault(offsetDb)) else ""

    /** Sicherheitsabfrage nötig bei unplausiblem Versatz. */
    fun needsConfirm(offsetDb: Double): Boolean = CalibrationMath.implausible(offsetDb)

    /**
     * Nachfrage-Text passend zur Kalibrier-Methode.
     */
    fun confirmText(offsetDb: Double, method: String): String {
        // Method keys are compared exactly; any other value gets the generic question.
        val act = when (method) {
            "reference_meter" -> "Messgerät auf A-Bewertung und Mittelwert über 30 s?"
            "acoustic_calibrator" -> "Kalibrator dicht aufgesetzt, Pegel richtig gewählt?"
            else -> "Abweichung eingetragen, nicht den alten Korrekturwert?"
        }
        // The 20 dB here is fixed text, not read from CalibrationMath.implausible.
        return "Abweichung vom Standard ${ofOffset(offsetDb)} – mehr als 20 dB, " +
            "vermutlich ein Fehler ($act)."
    }
}

/**
 * Bestätigungsabfrage vor dem Speichern einer Kalibrierung: zeigt den
 * Umrechnungswert und die Methode, bevor er übernommen wird.
 */
@Composable
fun SaveConfirmDialog(
    p: SaveConfirmation.Pending,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Back and outside taps also call onDismiss, the same as "Zurück", so nothing is saved unless
    // the confirm button is pressed.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text("Trotzdem übernehmen") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Zurück") } },
        title = { Text("Wirklich diese Umrechnung?") },
        text = { Text(CalibrationDeviation.confirmText(p.offsetDb, p.method)) },
    )
}
