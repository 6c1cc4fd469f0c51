package ch.elmera.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Runs the panel's drag gesture for each pointer gesture; once it ends, normally
 * or not, the frozen heading is released and the dragging flag cleared.
 */
internal suspend fun PointerInputScope.panelDragGesture(
    heading: State<Double?>,
    frozenDeg: MutableState<Double?>,
    dragging: MutableState<Boolean>,
) {
    // Reached when the pointer-input coroutine ends or is cancelled, so a heading frozen mid-drag
    // never outlives the handler.
    try {
        awaitEachGesture(dragGestureBody(heading, frozenDeg, dragging))
    } finally {
        frozenDeg.value = null
        dragging.value = false
    }
}
