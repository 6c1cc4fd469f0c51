package ch.elmera.app.ui

import androidx.compose.runtime.derivedStateOf

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Handles one press-to-release gesture and then returns. Starting over for the next press is up to
 * the caller.
 */
private suspend fun AwaitPointerEventScope.awaitPanelDrag(
    heading: State<Double>,
    frozenDeg: MutableState<Double?>,
    dragging: MutableState<Boolean>
) {
    // Freeze the heading while a pointer is down; the first press is taken
    // even if another handler already consumed it.
    awaitFirstDown(requireUnconsumed = false)
    frozenDeg.value = heading.value
    dragging.value = true
    // Waits while any pointer is still pressed, so a multi-touch gesture stays frozen until the
    // last finger lifts.
    do {
        val event = awaitPointerEvent()
    } while (event.changes.any { it.pressed })
    // All pointers up: back to the live heading.
    frozenDeg.value = null
    dragging.value = false
}

/** The per-gesture body of the panel drag; without a heading the drag turns nothing. */
internal fun dragGestureBody(
    heading: State<Double?>,
    frozenDeg: MutableState<Double?>,
    dragging: MutableState<Boolean>,
): suspend AwaitPointerEventScope.() -> Unit = {
    awaitPanelDrag(derivedStateOf { heading.value ?: 0.0 }, frozenDeg, dragging)
}
