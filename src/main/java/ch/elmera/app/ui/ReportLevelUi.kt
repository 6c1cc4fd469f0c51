package ch.elmera.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/** Texts and checks for the level meter row. */
object ReportLevelUi {
    /** Short labels for the meter row. */
    const val NOW = "jetzt"
    const val PEAK = "Spitze"

    /** Whether the app may record audio. */
    fun hasMic(context: Context): Boolean = ContextCompat.checkSelfPermission(
        context, Manifest.permission.RECORD_AUDIO
    ) == PackageManager.PERMISSION_GRANTED

    fun nowText(db: Double?): String = "${Fmt.db(db)} dB(A)"

    /**
     * Only the peak text carries its label. nowText returns the value and unit alone.
     */
    fun peakText(db: Double?): String = "$PEAK ${Fmt.db(db)} dB(A)"

    const val MIC_ON = "Mikrofon läuft"
}
