package ch.elmera.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import ch.elmera.app.service.LiveState

// Re-renders the measure screen panel with the captured arguments on recomposition.
class MeasureScreenPanel(
    val state: LiveState,
    val isRunning: Boolean,
    val onStart: () -> Unit,
    val modifier: Modifier,
    val onStop: () -> Unit,
    val onReset: () -> Unit,
    val shareStatus: ShareStatus,
    val onShareAction: (ShareAction?) -> Unit,
    val onExport: (ShareResult?, () -> Unit) -> Unit,
    val onCalibrate: (HistoryItem?, (String?) -> Unit) -> Unit,
    val calibrationStatus: CalibrationStatus,
    val onDismiss: () -> Unit,
    val `$changed`: Int,
    val `$changed1`: Int,
    val `$changed2`: Int,
) : Function2<Composer?, Int, Unit> {
    override operator fun invoke(p1: Composer?, p2: Int) {
      // The call is positional: onStart, onStop, onReset and onDismiss share the type () -> Unit,
      // so a reordering compiles silently yet triggers the wrong action.
      renderMeasureScreenPanel(state, isRunning, onStart, modifier, onStop, onReset, shareStatus, onShareAction, onExport, onCalibrate, calibrationStatus, onDismiss, `$changed`, `$changed1`, `$changed2`, p1, p2)
   }
}
