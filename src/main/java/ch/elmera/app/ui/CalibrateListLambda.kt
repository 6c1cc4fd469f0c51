/*
 * Packages every input of the calibrate list into an object that implements the list-builder
 * function type. It can then be handed over wherever such a lambda is expected, and it forwards
 * everything to buildCalibrateList on each invocation.
 */
package ch.elmera.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import ch.elmera.app.AppContainer
import ch.elmera.app.data.CalibrationEntity
import ch.elmera.app.service.LiveState
import kotlinx.coroutines.CoroutineScope

/**
 * State holders are stored themselves rather than their current values, so the builder reads
 * whatever is current when it runs.
 */
internal class CalibrateListLambda(
    private val enabled: Boolean,
    private val onBack: () -> Unit,
    private val live: State<LiveState>,
    private val container: AppContainer,
    private val history: State<List<CalibrationEntity>>,
    private val active: State<CalibrationEntity?>,
    private val model: CalibrationViewModel,
    private val state: State<CalUiState>,
    private val measuring: State<Boolean>,
    private val busy: Boolean,
    private val onSave: (Double) -> Unit,
    private val confirmation: SaveConfirmation,
    private val scope: CoroutineScope,
    private val context: Context,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        // Arguments are positional, so their order must match buildCalibrateList's parameters
        // exactly; the list scope goes last.
        buildCalibrateList(
            enabled,
            onBack,
            live,
            container,
            history,
            active,
            model,
            state,
            measuring,
            busy,
            onSave,
            confirmation,
            scope,
            context,
            listScope,
        )
    }
}
