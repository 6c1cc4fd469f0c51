/*
 * Turns the report dialog's shared state into what ReportDialogBody shows. It derives the
 * suggestion time, compass content, level meter, fix line and fix state, and wraps writes to the
 * state holders into callbacks. The holders are owned by the caller and passed in as MutableState
 * objects, so a write from any callback here recomposes the dialog. The send callback hands the
 * full set of holders, plus context, container and onQueued, to sendTap.
 */
package ch.elmera.app.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ch.elmera.app.AppContainer
import ch.elmera.app.location.LocationPolicy
import ch.elmera.app.upload.CompassReading
import ch.elmera.app.upload.ReportCategory
import ch.elmera.app.upload.ReportLevel
import java.io.File
import kotlinx.coroutines.Job

/**
 * Keeps MutableState holders rather than their values, so every invoke reads the current value and
 * every callback writes back into the caller's state.
 */
internal class ReportDialogContentLambda(
    private val reading: State<CompassReading?>?,
    private val measuring: Boolean,
    private val meter: ReportLevelMeter?,
    private val fix: LocationPolicy.ReportOutcome.Fix?,
    private val waiting: Boolean,
    private val context: Context,
    private val container: AppContainer,
    private val onQueued: () -> Unit,
    private val suggested: MutableState<List<ReportCategory>?>,
    private val tapMs: MutableState<Long>,
    private val moved: MutableState<ReportPlace?>,
    private val draggable: MutableState<Boolean>,
    private val directionOn: MutableState<Boolean>,
    private val micAllowed: MutableState<Boolean>,
    private val draft: MutableState<File?>,
    private val photoNote: MutableState<String?>,
    private val chosen: MutableState<ReportCategory?>,
    private val count: MutableState<Int>,
    private val fixOutcome: MutableState<LocationPolicy.ReportOutcome?>,
    private val sending: MutableState<Boolean>,
    private val video: Boolean,
    private val camera: () -> Unit,
    private val viewingDraft: MutableState<Boolean>,
    private val chosenReading: MutableState<CompassReading?>,
    private val chosenLevel: MutableState<ReportLevel?>,
    private val job: MutableState<Job?>,
    private val step: MutableState<ReportStep?>,
) {
    @Composable
    operator fun invoke() {
        // Assumes tapMs is set whenever categories were suggested.
        val inferredHm =
            if (suggested.value.orEmpty().isNotEmpty()) {
                // Formats tapMs only when the suggestion list is non-empty; a null or empty list
                // yields null.
                Fmt.hm(
                    tapMs.value,
                )
            } else {
                null
            }
        // Null only when no reading State is passed at all; a State whose value is null still
        // builds ReportFixContent.
        val compassContent =
            if (reading == null) {
                null
            } else {
                ReportFixContent(
                    reading,
                    fix,
                    waiting,
                    moved,
                    draggable,
                    directionOn,
                )
            }
        // The meter is dropped only when the microphone is not allowed and no measurement is
        // running, so an active measurement keeps it visible.
        val meterOrNull =
            if (!micAllowed.value && !measuring) {
                null
            } else {
                meter
            }
        // Accuracy text is null without a fix, and dragging is offered only when draggable is set
        // and the report is not waiting.
        val fixLine =
            reportFixLine(
                fix?.accuracyText,
                moved.value != null,
                draggable.value && !waiting,
            )
        val hasFix = fix != null
        val fixState =
            reportFixState(
                hasFix,
                moved.value != null,
            )
        // Remembered without keys, so it keeps writing through the moved holder captured on first
        // composition.
        val onResetMove =
            remember {
                {
                    moved.value = null
                }
            }
        // Not remembered; a new ReportMediaLambda is built and invoked each time this slot
        // composes.
        val media: @Composable () -> Unit = {
            ReportMediaLambda(
                video,
                waiting,
                camera,
                draft,
                viewingDraft,
            )()
        }
        // Keyed on waiting because selectCategory receives the waiting value captured here;
        // without the key, a stale value would be passed.
        val onSelectCategory =
            remember(waiting) {
                {
                    cat: ReportCategory ->

                    selectCategory(waiting, chosen, cat)
                }
            }
        // Keyed on the plain arguments only; the state holders are passed as objects, so sendTap
        // works on the same holders the dialog reads.
        val onSend =
            remember(reading, meter, context, container, onQueued) {
                {
                    sendTap(
                        reading,
                        meter,
                        fixOutcome,
                        sending,
                        directionOn,
                        chosenReading,
                        chosenLevel,
                        chosen,
                        context,
                        container,
                        onQueued,
                        moved,
                        tapMs,
                        count,
                        draft,
                        job,
                        step,
                        draggable,
                        photoNote,
                        viewingDraft,
                    )
                }
            }
        // Count changes are ignored while waiting and kept within 1..9.
        val onCount =
            remember(waiting) {
                {
                    n: Int ->

                    if (!waiting) {
                        // For example, n = 0 becomes 1 and n = 12 becomes 9.
                        count.value = n.coerceIn(1, 9)
                    }
                }
            }
        // Send is enabled from the fix outcome and the sending flag. The body is also told whether
        // a draft file is present.
        ReportDialogBody(
            inferredHm,
            compassContent,
            meterOrNull,
            fixLine,
            fixState,
            waiting,
            onResetMove,
            media,
            draft.value != null,
            photoNote.value,
            suggested.value.orEmpty(),
            chosen.value,
            onSelectCategory,
            reportSendEnabled(
                fixOutcome.value,
                sending.value,
            ),
            onSend,
            count.value,
            onCount,
        )
    }
}
