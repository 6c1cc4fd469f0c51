/*
 * Builds the manual-offset card for the advanced list, wiring its text fields to local Compose
 * state. Saving goes through the confirmation step first, and only its callback calls the view
 * model.
 */
package ch.elmera.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import ch.elmera.app.data.CalibrationEntity

/**
 * Captures screen state when constructed. Each composition reads the active calibration anew
 * through the State holder.
 */
internal class AdvancedManualItemLambda(
    private val busy: Boolean,
    private val vm: CalibrationViewModel,
    private val active: State<CalibrationEntity?>,
    private val confirmation: SaveConfirmation,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val activeRow = active.value
        // The prefilled offset is recomputed whenever another calibration becomes active.
        var offsetInput by remember(activeRow?.id) {
            // With no active row, or one that isn't calibrated, the prefill gets false and,
            // without a row, a null offset.
            mutableStateOf(
                CalibrationDeviation.manualPrefill(
                    activeRow != null && activeRow.isCalibrated,
                    activeRow?.offsetDb,
                )
            )
        }
        // Unlike the offset, the note has no key, so it survives a change of active calibration.
        var note by remember { mutableStateOf("") }
        ManualCard(
            offsetInput,
            { offsetInput = it },
            note,
            { note = it },
            busy,
            { offset ->
                val savedNote = note
                confirmation.request(offset, "manual") {
                    vm.saveManual(offset, savedNote)
                    // Only the note is cleared after saving; the offset field keeps the value just
                    // saved.
                    note = ""
                }
            },
        )
    }
}
