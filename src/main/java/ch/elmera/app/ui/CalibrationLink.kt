package ch.elmera.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Der Tab-übergreifende Auftrag, die Kalibrierung in den Einstellungen zu
 * öffnen — ein rein flüchtiger Bildschirmzustand.
 */
class CalibrationLink {
    var requested by mutableStateOf(false)
        private set

    /** Merkt den Auftrag vor und wechselt zum Tab Einstellungen. */
    fun open(history: TabHistory): TabHistory {
        // Set before switching tabs so the request is already pending when settings appears; it
        // stays true until taken() is called.
        requested = true
        return history.select(Screen.SETTINGS)
    }

    /** Der Auftrag wurde eingeholt. */
    fun taken() {
        requested = false
    }
}
