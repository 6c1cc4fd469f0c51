/*
 * Shows the broader report categories (`more`) as rows of up to three buttons inside an animated
 * block that appears only while the list has entries.
 */
package ch.elmera.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * The broader categories (`more`), shown in an animated block in rows of three.
 */
@Composable
internal fun ReportCategoryRows(
    rows: ReportCategoryRowsModel, enabled: Boolean, onTap: (ReportCategoryButton) -> Unit,
) {
    // The block animates in when `more` gains its first entry and animates out when it becomes
    // empty.
    AnimatedVisibility(visible = rows.more.isNotEmpty()) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Splits the buttons into rows of three; for example, 7 buttons give rows of 3, 3 and
            // 1.
            rows.more.chunked(3).forEach { row ->
                Spacer(Modifier.height(REPORT_MORE_ROW_GAP))
                // Each row, the first included, follows a gap, and no button in these rows is ever
                // shown as selected.
                ReportSegmentRow(row, enabled, selected = null, onTap, REPORT_MORE_HEIGHT)
            }
        }
    }
}
