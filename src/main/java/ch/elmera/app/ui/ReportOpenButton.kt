/*
 * Shows a text button with an add icon and the label "Report noise", and all of its logic is in
 * the click handler. On each tap it calls enable on the container's uploader, calls applySchedule
 * only when enable returns true, and then passes the report-flow state holders, the permission
 * launcher, the coroutine scope and the queued callback to openReportStep. The button keeps no
 * state of its own. Every MutableState comes from the caller, so the report flow reads and writes
 * the same values the surrounding screen observes.
 */
package ch.elmera.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.elmera.app.AppContainer
import ch.elmera.app.location.LocationPolicy
import ch.elmera.app.upload.CompassReading
import ch.elmera.app.upload.ReportCategory
import ch.elmera.app.upload.ReportLevel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Button that opens the report flow. Enabling the uploader first; when that reports a change,
 * the upload schedule is applied again.
 */
@Composable
internal fun ReportOpenButton(container: AppContainer, meter: ReportLevelMeter, context: Context, scope: CoroutineScope, onQueued: () -> Unit, permission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, step: MutableState<ReportStep?>, fixOutcome: MutableState<LocationPolicy.ReportOutcome?>, moved: MutableState<ReportPlace?>, micAllowed: MutableState<Boolean>, job: MutableState<Job?>, sending: MutableState<Boolean>, chosen: MutableState<ReportCategory?>, chosenReading: MutableState<CompassReading?>, chosenLevel: MutableState<ReportLevel?>, tapMs: MutableState<Long>, count: MutableState<Int>, draft: MutableState<File?>, viewingDraft: MutableState<Boolean>, photoNote: MutableState<String?>, draggable: MutableState<Boolean>, directionOn: MutableState<Boolean>, askedLocation: MutableState<Boolean>) {
  // Each tap runs these steps in order. openReportStep is called whether enable returned true or
  // false, so the uploader result never stops the report flow from opening.
  TextButton(onClick = {
    val upload = container.upload
    upload.uploader.enable().let {
      // The flag is the Boolean from enable(). When it is false, applySchedule is skipped and
      // control goes straight to openReportStep.
      if (it) {
        // This runs before openReportStep, so a report queued from this flow meets the
        // updated schedule.
        upload.applySchedule()
      }
    }
    openReportStep(meter, context, permission, step, fixOutcome, moved, micAllowed, scope, job, sending, chosen, chosenReading, chosenLevel, container, onQueued, tapMs, count, draft, draggable, photoNote, viewingDraft, directionOn, askedLocation)
  }, content = {
    Icon(Icons.Default.Add, contentDescription = null)
    Text("  Report noise")
  })
}
