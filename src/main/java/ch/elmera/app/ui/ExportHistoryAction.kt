package ch.elmera.app.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope

// Exports the calibration history and offers the file through the share sheet.
internal class ExportHistoryAction(
    private val context: Context,
    private val vm: CalibrationViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Sharing starts only after the export returns, and offers just that one file.
        val file = vm.exportHistory()
        shareFiles(context, listOf(file), "application/json", "Weniger Lärm Kalibrierungen")
    }
}
