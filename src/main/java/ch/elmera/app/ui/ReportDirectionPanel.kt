package ch.elmera.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import ch.elmera.app.location.LocationPolicy
import ch.elmera.app.upload.CompassReading

/**
 * Direction panel of the report flow: shows [reading] with the fix pin and the moved report spot.
 * While [waiting], direction toggling and moving the spot are ignored.
 */
@Composable
internal fun ReportDirectionPanel(reading: State<CompassReading?>, fix: LocationPolicy.ReportOutcome.Fix?, waiting: Boolean, movedState: MutableState<ReportPlace?>, draggable: MutableState<Boolean>, directionOn: MutableState<Boolean>, panelSize: Dp, compact: Boolean) {
  // With no fix there is no pin, and the anchor below rejects every move.
  val pin = fix?.let { it.lat to it.lon }
  val moved by movedState
  val report = moved?.let { it.lat to it.lon }
  val onDrag = remember { { dragging: Boolean -> draggable.value = dragging } }
  val on by directionOn
  // Keyed on waiting so the lambda reads the current value instead of the one captured first.
  val onToggle = remember(waiting) {
    { enabled: Boolean ->
      if (!waiting) {
        directionOn.value = enabled
      }
    }
  }
  // Moves the report spot to the dragged position; true when the move was accepted.
  val anchor = remember(fix, waiting) {
    { p: Pair<Double, Double> ->
      val place = if (fix != null) reportMovedPlace(fix, p.first, p.second) else null
      // A move is dropped when reportMovedPlace returns null or while waiting. The spot then stays
      // where it was.
      if (place != null && !waiting) {
        movedState.value = place
      }
      // Returns the same test that guards the update, so true means the spot actually moved.
      place != null && !waiting
    }
  }
  ReportDirectionUi.Panel(reading, pin, report, null, onDrag, panelSize, compact, on, onToggle, anchor)
}
