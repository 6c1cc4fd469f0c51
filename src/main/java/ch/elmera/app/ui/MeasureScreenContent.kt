package ch.elmera.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import ch.elmera.app.service.LiveState
import ch.elmera.dsp.NoiseFloor

// Re-renders the full measure screen with the captured arguments on recomposition.
class MeasureScreenContent(
    val state: LiveState,
    val items: List<HistoryItem>,
    val showDetails: Boolean,
    val onSelect: (HistoryItem?) -> Unit,
    val onStart: () -> Unit,
    val onStop: () -> Unit,
    val modifier: Modifier,
    val onReset: () -> Unit,
    val onShareAction: (ShareAction, HistoryItem?) -> Unit,
    val onExport: (ShareResult?, HistoryItem?, () -> Unit) -> Unit,
    val shareStatus: ShareStatus,
    val onLimitChange: (NoiseFloor.Limit?) -> Unit,
    val onDismiss: () -> Unit,
    val limit: NoiseFloor.Limit,
    val onCalibrate: (HistoryItem?, (String?) -> Unit) -> Unit,
    val onCalibrationResult: (HistoryItem?, String?) -> Unit,
    val calibrationStatus: CalibrationStatus,
    val onRetry: () -> Unit,
    val `$changed`: Int,
    val `$changed1`: Int,
    val `$changed2`: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * Only forwards what was captured, so a recomposition redraws with exactly the arguments of
     * the original call; the composer and the Int come from the caller.
     */
    override operator fun invoke(p1: Composer?, p2: Int) {
      // The call is positional: onStart, onStop, onReset, onDismiss and onRetry are all () ->
      // Unit, so swapping any two still compiles but wires the wrong action.
      renderMeasureScreen(state, items, showDetails, onSelect, onStart, onStop, modifier, onReset, onShareAction, onExport, shareStatus, onLimitChange, onDismiss, limit, onCalibrate, onCalibrationResult, calibrationStatus, onRetry, `$changed`, `$changed1`, `$changed2`, p1, p2)
   }
}
