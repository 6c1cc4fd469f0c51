/*
 * Turns a pending ReportPreset into a started report flow. It passes the preset's epochMs and
 * suggested categories, together with the caller-owned state holders, to beginReport, then calls
 * onPresetUsed so the caller can drop the preset. The function is not composable and changes no
 * state itself; it only forwards.
 */
package ch.elmera.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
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
 * Starts the report flow from [preset], if there is one, then clears it via [onPresetUsed].
 * A no-op when the preset is null.
 */
internal fun applyReportPreset(preset: ReportPreset?, onPresetUsed: () -> Unit, container: AppContainer, job: MutableState<Job?>, step: MutableState<ReportStep?>, fixOutcome: MutableState<LocationPolicy.ReportOutcome?>, chosen: MutableState<ReportCategory?>, sending: MutableState<Boolean>, chosenReading: MutableState<CompassReading?>, draft: MutableState<File?>, viewingDraft: MutableState<Boolean>, photoNote: MutableState<String?>, moved: MutableState<ReportPlace?>, chosenLevel: MutableState<ReportLevel?>, draggable: MutableState<Boolean>, directionOn: MutableState<Boolean>, count: MutableState<Int>, tapMs: MutableState<Long>, suggested: MutableState<List<ReportCategory>?>, meter: ReportLevelMeter, context: Context, permission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, micAllowed: MutableState<Boolean>, scope: CoroutineScope, onQueued: () -> Unit, askedLocation: MutableState<Boolean>) {
  // With a null preset the function returns at once, and neither beginReport nor onPresetUsed
  // runs.
  if (preset != null) {
    // The preset's epochMs and suggested list come last in the call. beginReport therefore
    // receives both the caller's suggested state holder and the preset's own list.
    beginReport(container, job, step, fixOutcome, chosen, sending, chosenReading, draft, viewingDraft, photoNote, moved, chosenLevel, draggable, directionOn, count, tapMs, suggested, meter, context, permission, micAllowed, scope, onQueued, askedLocation,
        preset.epochMs, preset.suggested)
    // This runs only after beginReport returns, so the preset is cleared only once the flow has
    // been started with its values. If beginReport throws, this line is not reached.
    onPresetUsed()
  }
}
