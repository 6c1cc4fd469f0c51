/*
 * Builds the outer report dialog, with a cancel callback for ReportDialogLayout and a
 * ReportDialogContentLambda as its content. Both receive the same state holders, so cancelling and
 * sending work on one shared set of dialog state.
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
 * Only forwards what it is given; it holds no state of its own beyond the references passed in.
 */
internal class ReportDialogLambda(
    private val job: MutableState<Job?>,
    private val step: MutableState<ReportStep?>,
    private val fixOutcome: MutableState<LocationPolicy.ReportOutcome?>,
    private val chosen: MutableState<ReportCategory?>,
    private val sending: MutableState<Boolean>,
    private val chosenReading: MutableState<CompassReading?>,
    private val draft: MutableState<File?>,
    private val viewingDraft: MutableState<Boolean>,
    private val photoNote: MutableState<String?>,
    private val moved: MutableState<ReportPlace?>,
    private val chosenLevel: MutableState<ReportLevel?>,
    private val draggable: MutableState<Boolean>,
    private val directionOn: MutableState<Boolean>,
    private val count: MutableState<Int>,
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
    private val micAllowed: MutableState<Boolean>,
    private val video: Boolean,
    private val camera: () -> Unit,
) {
    /**
     * Each call rebuilds the content object; only onCancel persists across recompositions.
     */
    @Composable
    operator fun invoke() {
        // Remembered without keys, and cancelReport gets the holders themselves, not their values.
        // suggested, tapMs and micAllowed are not passed to it.
        val onCancel =
            remember {
                {
                    cancelReport(
                        job,
                        step,
                        fixOutcome,
                        chosen,
                        sending,
                        chosenReading,
                        draft,
                        viewingDraft,
                        photoNote,
                        moved,
                        chosenLevel,
                        draggable,
                        directionOn,
                        count,
                    )
                }
            }
        // The trailing lambda is the dialog content, and a new content object is created each time
        // it composes.
        ReportDialogLayout(
            onCancel,
        ) {
            // Arguments are positional and ordered differently from this class's constructor, so
            // they must follow ReportDialogContentLambda's parameter order. Swapping two holders
            // of the same type, such as draggable and directionOn, would still compile.
            ReportDialogContentLambda(
                reading,
                measuring,
                meter,
                fix,
                waiting,
                context,
                container,
                onQueued,
                suggested,
                tapMs,
                moved,
                draggable,
                directionOn,
                micAllowed,
                draft,
                photoNote,
                chosen,
                count,
                fixOutcome,
                sending,
                video,
                camera,
                viewingDraft,
                chosenReading,
                chosenLevel,
                job,
                step,
            )()
        }
    }
}
