package ch.elmera.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ch.elmera.app.icons.AppIcons
import ch.elmera.app.upload.ReportCategory

val REPORT_CATEGORY_HEIGHT = 64.dp

val REPORT_SEGMENT_GAP = 2.dp
val REPORT_ROW_GAP = 6.dp

/** Symbol je Kategorie. */
fun reportCategoryIcon(cat: ReportCategory): ImageVector =
    when (cat) {
        ReportCategory.MOTORRAD -> AppIcons.twoWheeler
        ReportCategory.AUTO -> AppIcons.car
        ReportCategory.LASTWAGEN -> AppIcons.truck
        ReportCategory.FLUGZEUG -> AppIcons.flight
        ReportCategory.POSER -> AppIcons.speed
        ReportCategory.ANDERE -> AppIcons.moreHoriz
        ReportCategory.HUPEN -> AppIcons.volumeUp
        ReportCategory.BAUSTELLE -> AppIcons.cone
        ReportCategory.GARTEN -> AppIcons.grass
        ReportCategory.BAHN -> AppIcons.train
    }

/** Kante je Position: die äusseren der Zeile gerundet, die inneren fast flach. */
fun reportSegmentShape(index: Int, count: Int): RoundedCornerShape {
    val outer = 12.dp
    val inner = 4.dp
    // With count 1 the single segment is both first and last, so all four corners get 12 dp. With
    // count 3, index 0 rounds only its start side, index 1 stays at 4 dp all round, and index 2
    // rounds only its end side.
    val first = index == 0
    val last = index == count - 1
    return RoundedCornerShape(
        topStart = if (first) outer else inner,
        topEnd = if (last) outer else inner,
        bottomEnd = if (last) outer else inner,
        bottomStart = if (first) outer else inner,
    )
}
@Composable
internal fun ReportCategoryRows(
    model: ReportCategoryRowsModel,
    z: Boolean,
    function: (ReportCategoryButton) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // The main row receives the expanded flag so its toggle button can report and show whether
        // the extra row is open.
        ReportSegmentRow(model.main, z, model.expanded, function)
        // The extra row unfolds downward from the top edge, so the main row above it does not
        // shift.
        AnimatedVisibility(
            visible = model.expanded,
            enter = expandVertically(expandFrom = Alignment.Top) + fadeIn(),
            exit = shrinkVertically(shrinkTowards = Alignment.Top) + fadeOut(),
        ) {
            Column(modifier = Modifier.padding(top = REPORT_ROW_GAP)) {
                // Passing null means no button in the extra row reports an open or closed state.
                ReportSegmentRow(model.more, z, null, function)
            }
        }
    }
}

@Composable
private fun ReportSegmentRow(
    list: List<ReportCategoryButton>,
    z: Boolean,
    b: Boolean?,
    function: (ReportCategoryButton) -> Unit,
    f: Dp = REPORT_CATEGORY_HEIGHT,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(REPORT_SEGMENT_GAP),
        verticalAlignment = Alignment.Top,
    ) {
        list.forEachIndexed { index, button ->
            CategoryButton(
                button = button,
                shape = reportSegmentShape(index, list.size),
                z = z,
                b = if (button.category != null) null else b,
                modifier = Modifier.weight(1f),
                f = f,
                function = { function(button) },
            )
        }
    }
}

@Composable
private fun CategoryButton(
    button: ReportCategoryButton,
    shape: RoundedCornerShape,
    z: Boolean,
    b: Boolean?,
    modifier: Modifier,
    f: Dp = REPORT_CATEGORY_HEIGHT,
    function: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    val values = PaddingValues(horizontal = 4.dp, vertical = 4.dp)
    // This is a minimum height, so longer content can make a button taller than 64 dp.
    val modifier1 = modifier.heightIn(min = f)
    // Zustand auf/zu nur, wenn b gesetzt ist
    val modifier2 = modifier1.semantics {
        selected = button.selected
        contentDescription = reportCategoryDescription(button)
        if (b != null) {
            stateDescription = if (b) "ausgeklappt" else "eingeklappt"
        }
    }
    // The icon has no description of its own because the button semantics above already provide
    // one. When the row is expanded, the toggle icon is turned by 90 degrees.
    val content: @Composable RowScope.() -> Unit = {
        val category = button.category
        Icon(
            imageVector = if (category != null) reportCategoryIcon(category) else AppIcons.moreHoriz,
            contentDescription = null,
            modifier = if (b == true) Modifier.rotate(90f) else Modifier,
            tint = if (z) colorScheme.primary else colorScheme.onSurface.copy(alpha = 0.38f),
        )
    }
    // Gewählte Kategorie: gefüllt und mit Rand.
    if (button.selected) {
        // With z false the button is disabled and the icon is drawn at 38 percent alpha.
        FilledTonalButton(onClick = function, modifier = modifier2, enabled = z, shape = shape,
            border = BorderStroke(2.dp, colorScheme.primary),
            contentPadding = values, content = content)
    } else {
        OutlinedButton(onClick = function, modifier = modifier2, enabled = z, shape = shape,
            contentPadding = values, content = content)
    }
}
