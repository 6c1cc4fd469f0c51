package ch.elmera.app.ui

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Fragt vor dem Speichern nach, wenn die Kalibrierabweichung eine Bestätigung verlangt.
 */
@Stable
class SaveConfirmation {
    /** Speichervorgang, der auf Bestätigung wartet. */
    data class Pending(val offsetDb: Double, val method: String, val save: () -> Unit)

    /**
     * Compose state: the UI observes this to show the confirmation, and only this class changes
     * it.
     */
    var pending by mutableStateOf<Pending?>(null)
        private set

    /**
     * Speichert sofort oder merkt den Vorgang vor, bis er bestätigt oder abgebrochen wird.
     */
    fun request(offsetDb: Double, method: String, save: () -> Unit) {
        if (CalibrationDeviation.needsConfirm(offsetDb)) {
            // Replaces any earlier pending save, which is then dropped without running.
            pending = Pending(offsetDb, method, save)
        } else {
            save()
        }
    }

    /** Führt den vorgemerkten Speichervorgang aus, falls einer wartet. */
    fun confirm() {
        val p = pending ?: return
        // Cleared before saving, so a second confirm does nothing and a request made from within
        // save is not wiped.
        pending = null
        p.save()
    }

    fun cancel() {
        pending = null
    }
}
