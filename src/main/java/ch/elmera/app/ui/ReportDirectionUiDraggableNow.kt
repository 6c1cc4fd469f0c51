/*
 * Forwards the can-drag flag to the callback currently held in state.
 */
package ch.elmera.app.ui

import androidx.compose.runtime.State

internal suspend fun ReportDirectionUi.notifyDraggableNow(canDrag: Boolean, onDraggableNow: State<(Boolean) -> Unit>) {
    // Reading the state now invokes the latest callback.
    onDraggableNow.value(canDrag)
}
