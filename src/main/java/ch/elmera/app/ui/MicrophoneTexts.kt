/*
 * Holds the fixed German texts of the microphone card as compile-time constants, which
 * MicrophoneCardContent reads.
 */
package ch.elmera.app.ui

/** Texte der Mikrofon-Karte. */
internal object MicrophoneTexts {
    const val TITLE = "Mikrofon"
    const val INTRO = "Wähle, welches Mikrofon misst. Die App nimmt es, sobald es verbunden ist, sonst das eingebaute."

    /** Erklärt, warum Bluetooth-Headsets nicht nutzbar sind. */
    const val UNUSABLE =
        "«nicht nutzbar»: Bluetooth-Headsets liefern den Ton nur über die Telefonie-Verbindung, " +
            "die die App nicht verwendet."

    /**
     * Used only while a measurement is running.
     */
    const val WHILE_MEASURING = "Gilt sofort, auch für die laufende Messung."
}
