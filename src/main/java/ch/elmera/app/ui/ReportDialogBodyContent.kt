/*
 * Lays out the report dialog's body inside a column, in the width and compact flag that
 * ReportFitDisc hands its content. The order is the heading row with the count stepper, the chip
 * rows, the optional disc, then the status line. The photo either takes the status line's trailing
 * slot or follows below it, and it is always drawn exactly once. The gaps between groups depend on
 * the caller-owned `moreOpen` state, so the spacing changes when that flag flips.
 */
package ch.elmera.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The report dialog's body: heading with count stepper, the category chip rows, the optional
 * spectrum [disc] (given the width and compact flag from [ReportFitDisc]), the status line with
 * the optional move-back link, the photo and its note.
 */
@Composable
internal fun ColumnScope.ReportDialogBodyContent(
    rows: ReportCategoryRowsModel, waiting: Boolean, onTap: (ReportCategoryButton) -> Unit,
    disc: (@Composable (width: Dp, compact: Boolean) -> Unit)?, fixState: ReportFixState,
    level: ReportLevelMeter, fixLine: String, photoBesideStatus: Boolean,
    photo: @Composable () -> Unit, photoNote: String?,
    count: Int, onCount: (Int) -> Unit, scheme: ColorScheme, erkanntAt: String?,
    moreOpen: MutableState<Boolean>, onMoveBack: () -> Unit,
) {
    // The width and compact values are needed only for the disc.
    ReportFitDisc(rememberScrollState(), Modifier) { width, compact ->
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The prompt and detection time sit on the left, level with the count stepper on the right.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(REPORT_WHAT, style = MaterialTheme.typography.titleSmall, color = scheme.onSurfaceVariant)
                if (erkanntAt != null) {
                    Text(
                        "Erkannt um $erkanntAt", style = MaterialTheme.typography.labelMedium,
                        color = scheme.primary,
                    )
                }
            }
            // Like the chip rows, the stepper is disabled while `waiting` is true.
            ReportCountStepper(count, onCount, enabled = !waiting)
        }
        // Passes the same tap callback to every category button.
        ReportCategoryRows(rows, enabled = !waiting, onTap)
        // The gap height comes from reportGroupGap and changes with the `moreOpen` flag.
        Spacer(Modifier.height(reportGroupGap(moreOpen.value)))
        // Without a disc, both the disc and its trailing gap are skipped, so the status line
        // follows the chip rows after a single gap.
        if (disc != null) {
            disc(width, compact)
            Spacer(Modifier.height(reportGroupGap(moreOpen.value)))
        }
        // Move-back link: offered only while not waiting and only when the fix was moved.
        //
        // When the photo sits beside the status line it takes the trailing slot; otherwise it
        // follows below the status line.
        val moveBack: (@Composable () -> Unit)? =
            if (!waiting && fixState == ReportFixState.MOVED) {
                { ReportMoveBackButton(onMoveBack) }
            } else null
        // When the photo is not beside the status line, the trailing slot is null and only the
        // optional move-back link sits in the leading slot.
        ReportStatusLine(
            level, fixLine, reportFixIcon(fixState), Modifier.fillMaxWidth(),
            trailing = if (photoBesideStatus) photo else null,
            leading = moveBack,
        )
        // This branch is the opposite of the `trailing` choice above, so the photo is never drawn
        // twice or left out.
        if (!photoBesideStatus) {
            Spacer(Modifier.height(REPORT_INNER_GAP))
            photo()
        }
        // The note is shown only when it is non-null, under the photo or the status line, with a
        // small fixed gap.
        if (photoNote != null) {
            Spacer(Modifier.height(4.dp))
            Text(
                photoNote, modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.bodySmall, color = scheme.onSurfaceVariant,
            )
        }
        // Adds a short bottom gap only while `moreOpen` is false.
        if (!moreOpen.value) Spacer(Modifier.height(4.dp))
    }
}
