package ch.elmera.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Leaves the report flow by clearing the current step. */
@Composable
internal fun ReportStepResetButton(step: MutableState<ReportStep?>) {
  // Only the step is cleared; the draft, job and other flow state keep their values.
  TextButton(onClick = { step.value = null }, content = { Text("Cancel") })
}
