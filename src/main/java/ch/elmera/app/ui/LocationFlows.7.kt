package ch.elmera.app.ui

import android.Manifest
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ch.elmera.app.location.LocationFetcher
import ch.elmera.app.upload.ReportCategory

/**
 * Empty, so the main row holds only the "Andere" button.
 */
val REPORT_MAIN_CATEGORIES: List<ReportCategory> = emptyList()

val REPORT_MORE_CATEGORIES: List<ReportCategory> = listOf(
    ReportCategory.HANDWERKER,
    ReportCategory.MUSIK_LAUT,
    ReportCategory.MUSIK_KLASSE,
    ReportCategory.PARTY,
    ReportCategory.SIRENE,
    ReportCategory.MENSCHEN,
    ReportCategory.VIEH,
    ReportCategory.PRIVATPERS,
)

private const val REPORT_MORE_CATEGORY_COLUMNS = 3

val REPORT_MORE_ROW_GAP: Float = 8f

/**
 * Rows by rounding up: 8 categories in 3 columns give (8 + 2) / 3 = 3 rows.
 */
private val REPORT_MORE_ROWS =
    (REPORT_MORE_CATEGORIES.size + REPORT_MORE_CATEGORY_COLUMNS - 1) / REPORT_MORE_CATEGORY_COLUMNS

/**
 * With 3 rows this is 3 * MIN_TAP + 2 * 8: gaps fall only between rows.
 */
val REPORT_MORE_HEIGHT: Float =
    REPORT_MORE_ROWS * MIN_TAP + REPORT_MORE_ROW_GAP * (REPORT_MORE_ROWS - 1)

fun reportPermissions(
    needLocation: Boolean,
    micAllowed: Boolean,
): Array<String> {
    // Empty when location isn't needed and the mic is allowed.
    val missing = buildList {
        if (needLocation) addAll(LocationFetcher.PERMISSIONS)
        if (!micAllowed) add(Manifest.permission.RECORD_AUDIO)
    }
    return missing.toTypedArray()
}

private fun reportCategoryButton(
    selected: ReportCategory?,
    suggestions: List<ReportCategory>,
    category: ReportCategory,
): ReportCategoryButton = ReportCategoryButton(
    category = category,
    label = category.label,
    value = category,
    selected = category == selected,
    suggested = category in suggestions,
)

fun reportCategoryButtons(
    suggested: List<ReportCategory>,
    chosen: ReportCategory?,
    expanded: Boolean,
): ReportCategoryRowsModel {
    // Only a choice from the more list relabels "Andere" and marks it selected.
    val selectedMore = chosen?.takeIf { it in REPORT_MORE_CATEGORIES }
    // A null category marks the "Andere" button; reportMoreOpenAfter and reportCategoryDescription
    // rely on that.
    val more = ReportCategoryButton(
        category = null,
        label = selectedMore?.label ?: "Andere",
        value = selectedMore,
        selected = selectedMore != null,
        suggested = !expanded && suggested.any { it in REPORT_MORE_CATEGORIES },
    )
    return ReportCategoryRowsModel(
        main = REPORT_MAIN_CATEGORIES.map { reportCategoryButton(chosen, suggested, it) } + more,
        more = REPORT_MORE_CATEGORIES.map { reportCategoryButton(chosen, suggested, it) },
        moreChecked = expanded,
    )
}

/**
 * Opens when the choice or any suggestion sits in the more list.
 */
fun reportMoreOpenAtStart(
    suggested: List<ReportCategory>,
    chosen: ReportCategory?,
): Boolean = chosen in REPORT_MORE_CATEGORIES || suggested.any { it in REPORT_MORE_CATEGORIES }

// Tapping "Andere" (null) toggles the more row; a main category closes it.
fun reportMoreOpenAfter(
    tapped: ReportCategory?,
    open: Boolean,
): Boolean = when (tapped) {
    null -> !open
    in REPORT_MAIN_CATEGORIES -> false
    else -> open
}

fun reportCategoryDescription(b: ReportCategoryButton): String {
    // Once "Andere" carries a chosen label, the prefix keeps its role audible, e.g. "Andere:
    // <label>, erkannt".
    val other = b.category == null && b.label != "Andere"
    return buildString {
        if (other) append("Andere: ")
        append(b.label)
        if (b.suggested) append(", erkannt")
    }
}

@Composable
fun ReportCountStepper(
    count: Int,
    onCount: (Int) -> Unit,
    enabled: Boolean = true,
) {
    val cs = MaterialTheme.colorScheme
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Anzahl", color = cs.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        // Together with the plus button this keeps taps within 1..9; onCount itself never clamps.
        IconButton(
            onClick = { onCount(count - 1) },
            modifier = Modifier.size(40.dp),
            enabled = enabled && count > 1,
        ) { Icon(Icons.Filled.Remove, "Anzahl verringern") }
        // The semantics read "Anzahl 3" instead of a bare digit.
        Text(
            "$count",
            modifier = Modifier
                .widthIn(min = 16.dp)
                .semantics { contentDescription = "Anzahl $count" },
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
        )
        IconButton(
            onClick = { onCount(count + 1) },
            modifier = Modifier.size(40.dp),
            enabled = enabled && count < 9,
        ) { Icon(Icons.Filled.Add, "Anzahl erhöhen") }
    }
}

// Preselects a category only when exactly one was suggested.
fun reportPreselected(suggested: List<ReportCategory>): ReportCategory? =
    suggested.singleOrNull()

@Composable
private fun SegmentContent(
    vertical: Boolean,
    pager: @Composable () -> Unit,
    report: @Composable () -> Unit,
    measurements: @Composable (() -> Unit)?,
) {
    // Null measurements become empty content, so the policy always gets three slots in the order
    // pager, report, measurements.
    Layout(
        contents = listOf<@Composable () -> Unit>(
            pager,
            report,
            measurements ?: {},
        ),
        measurePolicy = remember(vertical) {
            SegmentContentMeasurePolicy(vertical)
        },
    )
}
