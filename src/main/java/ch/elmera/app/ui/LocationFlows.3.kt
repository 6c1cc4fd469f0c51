package ch.elmera.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ch.elmera.app.AppContainer
import ch.elmera.app.edition.EditionDiagnostics
import ch.elmera.app.location.LocationFetcher
import ch.elmera.app.location.LocationPolicy
import ch.elmera.app.upload.CompassReading
import ch.elmera.app.upload.PendingReport
import ch.elmera.app.upload.ReportCategory
import ch.elmera.app.upload.ReportLevel
import ch.elmera.app.upload.ReportStore
import java.io.File
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The distance between two groups of report buttons. */
val REPORT_GROUP_GAP = 14.dp

/** The gap between items inside one report group. */
val REPORT_INNER_GAP = 6.dp

private fun readStep(step: MutableState<ReportStep?>) = step.value

private fun readTimeMs(timeMs: MutableState<Long>) = timeMs.value

private fun writeTimeMs(state: MutableState<Long>, timeMs: Long) {
  state.value = timeMs
}

private fun readCategories(state: MutableState<List<ReportCategory>?>) = state.value

private fun readJob(job: MutableState<Job?>) = job.value

private fun readOutcome(reportOutcome: MutableState<LocationPolicy.ReportOutcome?>) = reportOutcome.value

private fun readCategory(reportCategory: MutableState<ReportCategory?>) = reportCategory.value

private fun writeSendTapped(state: MutableState<Boolean>, tapped: Boolean) {
  state.value = tapped
}

private fun readSendTapped(sendTapped: MutableState<Boolean>) = sendTapped.value

private fun readReading(state: MutableState<CompassReading?>) = state.value

private fun readReady(ready: MutableState<Boolean>) = ready.value

private fun writeReady(state: MutableState<Boolean>, ready: Boolean) {
  state.value = ready
}

private fun readAttempt(attempt: MutableState<Int>) = attempt.value

private fun writeAttempt(state: MutableState<Int>, attempt: Int) {
  state.value = attempt
}

internal fun readPhoto(photo: MutableState<File?>) = photo.value

private fun readNote(state: MutableState<String?>) = state.value

private fun readBusy(state: MutableState<Boolean>) = state.value

private fun writeBusy(state: MutableState<Boolean>, busy: Boolean) {
  state.value = busy
}

private fun readDialogShown(state: MutableState<Boolean>) = state.value

private fun writeDialogShown(state: MutableState<Boolean>, shown: Boolean) {
  state.value = shown
}

private fun readPlace(place: MutableState<ReportPlace?>) = place.value

private fun writeMicAllowed(state: MutableState<Boolean>, allowed: Boolean) {
  state.value = allowed
}

private fun readMicAllowed(micAllowed: MutableState<Boolean>) = micAllowed.value

private fun readLevel(level: MutableState<ReportLevel?>) = level.value

private fun readPendingLocation(pendingLocation: MutableState<Boolean>) = pendingLocation.value

private fun writePendingLocation(state: MutableState<Boolean>, location: Boolean) {
  state.value = location
}

/**
 * The file is deleted before the reference is dropped; once it is null there is nothing left to
 * delete.
 */
private fun dropDraft(photo: MutableState<File?>, dialogShown: MutableState<Boolean>) {
  // The draft photo is deleted, not just forgotten.
  readPhoto(photo)?.delete()
  photo.value = null
  writeDialogShown(dialogShown, false)
}

/** Cancels a running fix and clears every piece of report state, the draft photo included. */
private fun cancelReport(
  job: MutableState<Job?>,
  step: MutableState<ReportStep?>,
  reportOutcome: MutableState<LocationPolicy.ReportOutcome?>,
  reportCategory: MutableState<ReportCategory?>,
  sendTapped: MutableState<Boolean>,
  compassReading: MutableState<CompassReading?>,
  photo: MutableState<File?>,
  dialogShown: MutableState<Boolean>,
  reportNote: MutableState<String?>,
  place: MutableState<ReportPlace?>,
  level: MutableState<ReportLevel?>,
  busy: MutableState<Boolean>,
  ready: MutableState<Boolean>,
  attempt: MutableState<Int>,
) {
  // The running fetch is cancelled before its outputs are cleared, so its result is not applied to
  // the emptied state.
  readJob(job)?.cancel()
  step.value = null
  reportOutcome.value = null
  reportCategory.value = null
  sendTapped.value = false
  compassReading.value = null
  dropDraft(photo = photo, dialogShown = dialogShown)
  reportNote.value = null
  place.value = null
  level.value = null
  busy.value = false
  // ready returns to true and attempt to 1, the values a fresh report starts with.
  ready.value = true
  attempt.value = 1
}

private fun sendReport(
  context: Context,
  container: AppContainer,
  onDone: () -> Unit,
  place: MutableState<ReportPlace?>,
  timeMs: MutableState<Long>,
  attempt: MutableState<Int>,
  photo: MutableState<File?>,
  locationJob: MutableState<Job?>,
  step: MutableState<ReportStep?>,
  reportOutcome: MutableState<LocationPolicy.ReportOutcome?>,
  reportCategory: MutableState<ReportCategory?>,
  sendTapped: MutableState<Boolean>,
  compassReading: MutableState<CompassReading?>,
  busy: MutableState<Boolean>,
  reportNote: MutableState<String?>,
  dialogShown: MutableState<Boolean>,
  level: MutableState<ReportLevel?>,
  ready: MutableState<Boolean>,
  category: ReportCategory?,
  outcome: LocationPolicy.ReportOutcome.Fix,
  reading: CompassReading?,
  sampled: ReportLevel?,
) {
  // lat, lon and accuracy below come from this combined place, not from the raw fix.
  val ended = reportPlace(fix = outcome, moved = readPlace(place = place))
  // Declination uses the same position and time that are stored in the report; without a compass
  // reading the direction stays null.
  val direction =
    reading?.toDirection(
      declinationDeg =
        ReportDirectionUi.declination(
          lat = ended.lat,
          lon = ended.lon,
          timeMs = readTimeMs(timeMs = timeMs),
        ),
    )
  // epochMs and occurredAt both come from timeMs, which is stamped when the report begins, so the
  // report carries the time it was opened, not the time it was sent.
  val queued =
    ReportPhotos.queue(
      context = context,
      reports = container.upload.reports as ReportStore,
      draft =
        PendingReport(
          epochMs = readTimeMs(timeMs = timeMs),
          occurredAt =
            PendingReport.isoSeconds(
              epochMs = readTimeMs(timeMs = timeMs),
              zone = ZoneId.systemDefault(),
            ),
          lat = ended.lat,
          lon = ended.lon,
          accuracyM = ended.accuracyM,
          category = category?.id,
          noiseSource = ended.cell,
          direction = direction,
          level = sampled,
          attempt = readAttempt(attempt = attempt),
        ),
      bytes = readPhoto(photo = photo),
    )
  // A kept photo is the REPORT's now - dropping the draft would not delete it.
  photo.value = null
  // Which shape left the phone, never what is in it.
  EditionDiagnostics.report(
    context = context,
    epochMs = queued.epochMs,
    category = queued.category,
    media = ReportPhotos.kind(queued.media),
    bearingDeg = direction?.bearingDeg,
    north = direction?.north?.id,
    precision = direction?.accuracy?.id,
  )
  // The report is already stored, so it is kept even if this upload does not run right away.
  container.upload.uploadSoon(5L)
  // The photo was already detached above, so clearing the draft here cannot delete the queued
  // file. This also resets ready to true and attempt to 1 for the next report.
  cancelReport(
    job = locationJob,
    step = step,
    reportOutcome = reportOutcome,
    reportCategory = reportCategory,
    sendTapped = sendTapped,
    compassReading = compassReading,
    photo = photo,
    dialogShown = dialogShown,
    reportNote = reportNote,
    place = place,
    level = level,
    busy = busy,
    ready = ready,
    attempt = attempt,
  )
  // Runs only after every piece of state is cleared, so the caller sees an empty sheet.
  onDone()
}

internal fun advanceReport(
  reportOutcome: MutableState<LocationPolicy.ReportOutcome?>,
  sendTapped: MutableState<Boolean>,
  reportCategory: MutableState<ReportCategory?>,
  compassReading: MutableState<CompassReading?>,
  level: MutableState<ReportLevel?>,
  context: Context,
  container: AppContainer,
  onDone: () -> Unit,
  place: MutableState<ReportPlace?>,
  timeMs: MutableState<Long>,
  attempt: MutableState<Int>,
  photo: MutableState<File?>,
  locationJob: MutableState<Job?>,
  step: MutableState<ReportStep?>,
  busy: MutableState<Boolean>,
  reportNote: MutableState<String?>,
  dialogShown: MutableState<Boolean>,
  ready: MutableState<Boolean>,
) {
  // The fetch result, the permission result and the send tap each call this, so the report goes
  // out on whichever of the fix and the tap arrives second. SEND is taken to come only with a Fix
  // outcome, and FAILED only with a Problem; the casts below throw otherwise.
  when (
    reportNext(fix = readOutcome(reportOutcome = reportOutcome), sendTapped = readSendTapped(sendTapped = sendTapped))
  ) {
    ReportNext.SEND ->
      sendReport(
        context = context,
        container = container,
        onDone = onDone,
        place = place,
        timeMs = timeMs,
        attempt = attempt,
        photo = photo,
        locationJob = locationJob,
        step = step,
        reportOutcome = reportOutcome,
        reportCategory = reportCategory,
        sendTapped = sendTapped,
        compassReading = compassReading,
        busy = busy,
        reportNote = reportNote,
        dialogShown = dialogShown,
        level = level,
        ready = ready,
        category = readCategory(reportCategory = reportCategory),
        outcome = readOutcome(reportOutcome = reportOutcome) as LocationPolicy.ReportOutcome.Fix,
        reading = readReading(compassReading),
        sampled = readLevel(level = level),
      )
    ReportNext.FAILED ->
      step.value =
        ReportStep.Failed((readOutcome(reportOutcome = reportOutcome) as LocationPolicy.ReportOutcome.Problem).outcome)
    // Nothing changes here; the sheet waits until another of the three events calls this again.
    ReportNext.READY,
    ReportNext.WAIT -> Unit
  }
}

private fun locateReport(
  scope: CoroutineScope,
  locationJob: MutableState<Job?>,
  context: Context,
  step: MutableState<ReportStep?>,
  reportOutcome: MutableState<LocationPolicy.ReportOutcome?>,
  sendTapped: MutableState<Boolean>,
  reportCategory: MutableState<ReportCategory?>,
  compassReading: MutableState<CompassReading?>,
  level: MutableState<ReportLevel?>,
  container: AppContainer,
  onDone: () -> Unit,
  place: MutableState<ReportPlace?>,
  timeMs: MutableState<Long>,
  attempt: MutableState<Int>,
  photo: MutableState<File?>,
  busy: MutableState<Boolean>,
  reportNote: MutableState<String?>,
  dialogShown: MutableState<Boolean>,
  ready: MutableState<Boolean>,
) {
  // Only one fetch may run, so an older one cannot overwrite reportOutcome after a newer one.
  readJob(job = locationJob)?.cancel()
  locationJob.value =
    scope.launch {
      val outcome =
        LocationFetcher.fetch(
          context = context,
          config = container.config.locationConfig,
        )
      // Stored before advancing, because reportNext reads the outcome from this state.
      reportOutcome.value = outcome
      advanceReport(
        reportOutcome = reportOutcome,
        sendTapped = sendTapped,
        reportCategory = reportCategory,
        compassReading = compassReading,
        level = level,
        context = context,
        container = container,
        onDone = onDone,
        place = place,
        timeMs = timeMs,
        attempt = attempt,
        photo = photo,
        locationJob = locationJob,
        step = step,
        busy = busy,
        reportNote = reportNote,
        dialogShown = dialogShown,
        ready = ready,
      )
    }
}

private fun onPermissionResult(
  context: Context,
  step: MutableState<ReportStep?>,
  micAllowed: MutableState<Boolean>,
  pendingLocation: MutableState<Boolean>,
  scope: CoroutineScope,
  locationJob: MutableState<Job?>,
  reportOutcome: MutableState<LocationPolicy.ReportOutcome?>,
  sendTapped: MutableState<Boolean>,
  reportCategory: MutableState<ReportCategory?>,
  compassReading: MutableState<CompassReading?>,
  level: MutableState<ReportLevel?>,
  container: AppContainer,
  onDone: () -> Unit,
  place: MutableState<ReportPlace?>,
  timeMs: MutableState<Long>,
  attempt: MutableState<Int>,
  photo: MutableState<File?>,
  busy: MutableState<Boolean>,
  reportNote: MutableState<String?>,
  dialogShown: MutableState<Boolean>,
  ready: MutableState<Boolean>,
  results: Map<String, Boolean>,
) {
  // Only an answer that arrives while the report sheet is open may act.
  if (readStep(step = step) != ReportStep.Report) return
  // Level is OPTIONAL: its answer never gates the fetch.
  writeMicAllowed(micAllowed, ReportLevelUi.hasMic(context = context))
  // pendingLocation is set only when location was part of the request. It is cleared before the
  // fetch starts, so a second result cannot start a second fetch.
  if (!readPendingLocation(pendingLocation = pendingLocation)) return
  writePendingLocation(pendingLocation, false)
  // Permission is read again from the context, so what decides the next step is the grant the
  // system now reports.
  when (LocationFetcher.permission(context = context)) {
    LocationPolicy.Permission.PRECISE ->
      locateReport(
        scope = scope,
        locationJob = locationJob,
        context = context,
        step = step,
        reportOutcome = reportOutcome,
        sendTapped = sendTapped,
        reportCategory = reportCategory,
        compassReading = compassReading,
        level = level,
        container = container,
        onDone = onDone,
        place = place,
        timeMs = timeMs,
        attempt = attempt,
        photo = photo,
        busy = busy,
        reportNote = reportNote,
        dialogShown = dialogShown,
        ready = ready,
      )
    LocationPolicy.Permission.APPROXIMATE_ONLY -> {
      // With only an approximate grant no fetch is made; the outcome becomes a Problem, which
      // advanceReport turns into the Failed step.
      reportOutcome.value = LocationPolicy.ReportOutcome.Problem(LocationPolicy.Outcome.ApproximateOnly)
      advanceReport(
        reportOutcome = reportOutcome,
        sendTapped = sendTapped,
        reportCategory = reportCategory,
        compassReading = compassReading,
        level = level,
        context = context,
        container = container,
        onDone = onDone,
        place = place,
        timeMs = timeMs,
        attempt = attempt,
        photo = photo,
        locationJob = locationJob,
        step = step,
        busy = busy,
        reportNote = reportNote,
        dialogShown = dialogShown,
        ready = ready,
      )
    }
    LocationPolicy.Permission.DENIED -> {
      reportOutcome.value = LocationPolicy.ReportOutcome.Problem(LocationPolicy.Outcome.PermissionDenied)
      advanceReport(
        reportOutcome = reportOutcome,
        sendTapped = sendTapped,
        reportCategory = reportCategory,
        compassReading = compassReading,
        level = level,
        context = context,
        container = container,
        onDone = onDone,
        place = place,
        timeMs = timeMs,
        attempt = attempt,
        photo = photo,
        locationJob = locationJob,
        step = step,
        busy = busy,
        reportNote = reportNote,
        dialogShown = dialogShown,
        ready = ready,
      )
    }
  }
}

private fun openReport(
  meter: ReportLevelMeter,
  context: Context,
  launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
  step: MutableState<ReportStep?>,
  reportOutcome: MutableState<LocationPolicy.ReportOutcome?>,
  place: MutableState<ReportPlace?>,
  micAllowed: MutableState<Boolean>,
  scope: CoroutineScope,
  locationJob: MutableState<Job?>,
  sendTapped: MutableState<Boolean>,
  reportCategory: MutableState<ReportCategory?>,
  compassReading: MutableState<CompassReading?>,
  level: MutableState<ReportLevel?>,
  container: AppContainer,
  onDone: () -> Unit,
  timeMs: MutableState<Long>,
  attempt: MutableState<Int>,
  photo: MutableState<File?>,
  busy: MutableState<Boolean>,
  reportNote: MutableState<String?>,
  dialogShown: MutableState<Boolean>,
  ready: MutableState<Boolean>,
  pendingLocation: MutableState<Boolean>,
) {
  // Outcome and place from an earlier open are cleared, so a stale fix can never be sent.
  step.value = ReportStep.Report
  reportOutcome.value = null
  place.value = null
  // Start the level meter from zero on every open.
  meter.reset()
  writeMicAllowed(micAllowed, ReportLevelUi.hasMic(context = context))
  val hasPreciseLocation = LocationFetcher.hasPreciseLocation(context = context)
  val required =
    reportPermissions(
      needLocation = !hasPreciseLocation,
      micAllowed = readMicAllowed(micAllowed = micAllowed),
    )
  // With a precise grant the fetch starts at once. The microphone may still be asked below, and
  // pendingLocation stays false then, so its answer will not start a second fetch.
  if (hasPreciseLocation) {
    // Nothing to ask for the location: locate at ONCE.
    locateReport(
      scope = scope,
      locationJob = locationJob,
      context = context,
      step = step,
      reportOutcome = reportOutcome,
      sendTapped = sendTapped,
      reportCategory = reportCategory,
      compassReading = compassReading,
      level = level,
      container = container,
      onDone = onDone,
      place = place,
      timeMs = timeMs,
      attempt = attempt,
      photo = photo,
      busy = busy,
      reportNote = reportNote,
      dialogShown = dialogShown,
      ready = ready,
    )
  }
  if (required.isNotEmpty()) {
    // Set before launching so the permission result can tell whether it must start the fetch.
    writePendingLocation(pendingLocation, !hasPreciseLocation)
    launcher.launch(required)
  }
}

private fun selectReport(
  locked: Boolean,
  reportCategory: MutableState<ReportCategory?>,
  tapped: ReportCategory,
) {
  // While locked, taps leave the chosen category unchanged.
  if (locked) return
  reportCategory.value = reportSelectAfter(chosen = readCategory(reportCategory = reportCategory), tapped = tapped)
}

private fun sendTapReport(
  readingState: State<CompassReading?>?,
  meter: ReportLevelMeter,
  reportOutcome: MutableState<LocationPolicy.ReportOutcome?>,
  sendTapped: MutableState<Boolean>,
  ready: MutableState<Boolean>,
  compassReading: MutableState<CompassReading?>,
  level: MutableState<ReportLevel?>,
  reportCategory: MutableState<ReportCategory?>,
  context: Context,
  container: AppContainer,
  onDone: () -> Unit,
  place: MutableState<ReportPlace?>,
  timeMs: MutableState<Long>,
  attempt: MutableState<Int>,
  photo: MutableState<File?>,
  locationJob: MutableState<Job?>,
  step: MutableState<ReportStep?>,
  busy: MutableState<Boolean>,
  reportNote: MutableState<String?>,
  dialogShown: MutableState<Boolean>,
) {
  // A second tap, or a tap the current outcome does not allow, does nothing.
  if (!reportSendEnabled(readOutcome(reportOutcome = reportOutcome), readSendTapped(sendTapped = sendTapped))) {
    return
  }
  // Set before advancing, because reportNext reads the tap from this state.
  writeSendTapped(sendTapped, true)
  // The compass reading is taken ONCE, at the tap.
  compassReading.value =
    if (readReady(ready = ready) && readingState != null) readingState.value else null
  // The level is sampled while the sheet still stands.
  level.value = meter.level()
  advanceReport(
    reportOutcome = reportOutcome,
    sendTapped = sendTapped,
    reportCategory = reportCategory,
    compassReading = compassReading,
    level = level,
    context = context,
    container = container,
    onDone = onDone,
    place = place,
    timeMs = timeMs,
    attempt = attempt,
    photo = photo,
    locationJob = locationJob,
    step = step,
    busy = busy,
    reportNote = reportNote,
    dialogShown = dialogShown,
    ready = ready,
  )
}

private fun beginReport(
  container: AppContainer,
  locationJob: MutableState<Job?>,
  step: MutableState<ReportStep?>,
  reportOutcome: MutableState<LocationPolicy.ReportOutcome?>,
  reportCategory: MutableState<ReportCategory?>,
  sendTapped: MutableState<Boolean>,
  compassReading: MutableState<CompassReading?>,
  photo: MutableState<File?>,
  dialogShown: MutableState<Boolean>,
  reportNote: MutableState<String?>,
  place: MutableState<ReportPlace?>,
  level: MutableState<ReportLevel?>,
  busy: MutableState<Boolean>,
  ready: MutableState<Boolean>,
  attempt: MutableState<Int>,
  timeMs: MutableState<Long>,
  categories: MutableState<List<ReportCategory>?>,
  meter: ReportLevelMeter,
  context: Context,
  launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
  micAllowed: MutableState<Boolean>,
  scope: CoroutineScope,
  onDone: () -> Unit,
  pendingLocation: MutableState<Boolean>,
  nowMs: Long,
  loaded: List<ReportCategory>,
) {
  // Every open starts from a cleared report, which deletes any leftover draft photo, before the
  // time is stamped.
  cancelReport(
    job = locationJob,
    step = step,
    reportOutcome = reportOutcome,
    reportCategory = reportCategory,
    sendTapped = sendTapped,
    compassReading = compassReading,
    photo = photo,
    dialogShown = dialogShown,
    reportNote = reportNote,
    place = place,
    level = level,
    busy = busy,
    ready = ready,
    attempt = attempt,
  )
  timeMs.value = nowMs
  categories.value = loaded
  // The preselection is drawn from the same list stored in categories.
  reportCategory.value = reportPreselected(suggested = loaded)
  val snapshot = container.upload.store.state.value
  // While uploads are off, the consent step comes first, and neither a fetch nor a permission
  // request is made.
  if (!snapshot.enabled) {
    step.value = ReportStep.Consent
  } else {
    openReport(
      meter = meter,
      context = context,
      launcher = launcher,
      step = step,
      reportOutcome = reportOutcome,
      place = place,
      micAllowed = micAllowed,
      scope = scope,
      locationJob = locationJob,
      sendTapped = sendTapped,
      reportCategory = reportCategory,
      compassReading = compassReading,
      level = level,
      container = container,
      onDone = onDone,
      timeMs = timeMs,
      attempt = attempt,
      photo = photo,
      busy = busy,
      reportNote = reportNote,
      dialogShown = dialogShown,
      ready = ready,
      pendingLocation = pendingLocation,
    )
  }
}

private fun onReportStart(
  container: AppContainer,
  locationJob: MutableState<Job?>,
  step: MutableState<ReportStep?>,
  reportOutcome: MutableState<LocationPolicy.ReportOutcome?>,
  reportCategory: MutableState<ReportCategory?>,
  sendTapped: MutableState<Boolean>,
  compassReading: MutableState<CompassReading?>,
  photo: MutableState<File?>,
  dialogShown: MutableState<Boolean>,
  reportNote: MutableState<String?>,
  place: MutableState<ReportPlace?>,
  level: MutableState<ReportLevel?>,
  busy: MutableState<Boolean>,
  ready: MutableState<Boolean>,
  attempt: MutableState<Int>,
  timeMs: MutableState<Long>,
  categories: MutableState<List<ReportCategory>?>,
  meter: ReportLevelMeter,
  context: Context,
  launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
  micAllowed: MutableState<Boolean>,
  scope: CoroutineScope,
  onDone: () -> Unit,
  pendingLocation: MutableState<Boolean>,
) {
  // The report is stamped with the current time, and the category list starts empty.
  beginReport(
    container = container,
    locationJob = locationJob,
    step = step,
    reportOutcome = reportOutcome,
    reportCategory = reportCategory,
    sendTapped = sendTapped,
    compassReading = compassReading,
    photo = photo,
    dialogShown = dialogShown,
    reportNote = reportNote,
    place = place,
    level = level,
    busy = busy,
    ready = ready,
    attempt = attempt,
    timeMs = timeMs,
    categories = categories,
    meter = meter,
    context = context,
    launcher = launcher,
    micAllowed = micAllowed,
    scope = scope,
    onDone = onDone,
    pendingLocation = pendingLocation,
    nowMs = System.currentTimeMillis(),
    loaded = emptyList(),
  )
}

/** What the fix row says about the place. */
fun reportFixState(hasFix: Boolean, moved: Boolean): ReportFixState =
  if (!hasFix) ReportFixState.SEARCHING else if (moved) ReportFixState.MOVED else ReportFixState.FIX

/** The visible distance between two groups of buttons, tighter while more is open. */
fun reportGroupGap(moreOpen: Boolean): Dp = if (moreOpen) 6.dp else REPORT_GROUP_GAP

/** How big the arrow disc may be, given the room left for it: 140 to 220, and 220 when the room is unbounded. */
fun reportDiscDp(availableDp: Float, restDp: Float): Int =
  if (availableDp.isInfinite() || availableDp.isNaN()) {
    // NaN.toInt() is 0, which the coercion would turn into 140, so NaN and infinity are sent to
    // 220 first. Examples: 300 - 100 = 200 stays 200, 400 - 100 = 300 becomes 220, 200 - 100 = 100
    // becomes 140.
    220
  } else {
    (availableDp - restDp).toInt()
    .coerceIn(140, 220)
  }
