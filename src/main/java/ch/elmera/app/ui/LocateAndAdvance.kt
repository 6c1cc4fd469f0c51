package ch.elmera.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import ch.elmera.app.AppContainer
import ch.elmera.app.location.LocationFetcher
import ch.elmera.app.location.LocationPolicy
import ch.elmera.app.upload.CompassReading
import ch.elmera.app.upload.ReportCategory
import ch.elmera.app.upload.ReportLevel

import java.io.File

import kotlinx.coroutines.Job

/**
 * Locate the device and move the report forward.
 *
 * Only advances while still on [ReportStep.Report]: the fix may resolve late, and the user may
 * have left the report meanwhile. A late fix just drops.
 */
internal suspend fun locateAndAdvance(
  context: Context,
  step: MutableState<ReportStep?>,
  fixOutcome: MutableState<LocationPolicy.ReportOutcome?>,
  sending: MutableState<Boolean>,
  chosen: MutableState<ReportCategory?>,
  chosenReading: MutableState<CompassReading?>,
  chosenLevel: MutableState<ReportLevel?>,
  container: AppContainer,
  onQueued: () -> Unit,
  moved: MutableState<ReportPlace?>,
  tapMs: MutableState<Long>,
  count: MutableState<Int>,
  draft: MutableState<File?>,
  job: MutableState<Job?>,
  viewingDraft: MutableState<Boolean>,
  photoNote: MutableState<String?>,
  draggable: MutableState<Boolean>,
  directionOn: MutableState<Boolean>,
) {
  // This suspends until the fix resolves, and any of the passed states may change meanwhile.
  val outcome = LocationFetcher.locateForReport(context)
  // The step is checked after the suspending fetch, because that wait is when the user can leave.
  // A dropped outcome never reaches fixOutcome, so an earlier value stays.
  if (step.value != ReportStep.Report) return
  // This is set before advance runs, so the fixOutcome state it receives already holds this fix.
  fixOutcome.value = outcome
  advanceReport(
    fixOutcome,
    sending,
    chosen,
    chosenReading,
    chosenLevel,
    context,
    container,
    onQueued,
    moved,
    tapMs,
    count,
    draft,
    job,
    step,
    viewingDraft,
    photoNote,
    draggable,
    directionOn,
  )
}
