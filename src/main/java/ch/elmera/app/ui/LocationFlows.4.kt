package ch.elmera.app.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ch.elmera.app.icons.AppIcons
import ch.elmera.app.upload.ReportCategory

@Composable
fun ReportDialogBody(
    title: String?,
    header: (@Composable (Dp, Boolean) -> Unit)?,
    meter: ReportLevelMeter?,
    fixLine: String,
    fixState: ReportFixState,
    busy: Boolean,
    onMoveBack: () -> Unit,
    photo: @Composable () -> Unit,
    hasPhoto: Boolean,
    note: String?,
    suggested: List<ReportCategory>,
    category: ReportCategory?,
    onSelect: (ReportCategory) -> Unit,
    canSend: Boolean,
    onSend: () -> Unit,
    step: Int = 1,
    onStepChange: (Int) -> Unit = {},
    modifier: Modifier = Modifier,
    scrollState: ScrollState = rememberScrollState(),
) {
    val colorScheme = MaterialTheme.colorScheme
    // Whether the "Weitere …" category group is open; the initial value depends on the suggestions.
    var moreOpen by remember { mutableStateOf(reportMoreOpenAtStart(suggested, category)) }
    // moreOpen is remembered without keys, so its start value is taken once. The button model
    // still follows new suggestions, category and moreOpen on every recomposition.
    val model = reportCategoryButtons(suggested, category, moreOpen)
    // Keyed only on onSelect, so one lambda survives recompositions. It still sees the current
    // moreOpen because it reads and writes the state itself, not a copied value.
    val onPick = remember(onSelect) {
        { b: ReportCategoryButton ->
            moreOpen = reportMoreOpenAfter(b.category, moreOpen)
            // A button with a null category only changes the open state and never calls onSelect.
            b.category?.let { onSelect(it) }
        }
    }
    Column(modifier.fillMaxWidth()) {
        // The weight gives the scrolling middle whatever height is left, keeping the hint and send
        // button below it in view. The same scrollState drives the divider check.
        ReportFitDisc(scrollState, Modifier.weight(1f)) { discSize, compact ->
            if (title != null) {
                Text(title, style = MaterialTheme.typography.titleMedium, color = colorScheme.onSurface)
            }
            header?.invoke(discSize, compact)
            meter?.let { m ->
                ReportLevelHeroSection { ReportLevelFig(displayedLevelDb = m.displayedDb, aria = m.accessibilityLabel) }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon has no content description because fixLine beside it carries the text.
                Icon(reportFixIcon(fixState), null, tint = colorScheme.primary)
                Spacer(Modifier.width(8.dp))
                Text(fixLine, style = MaterialTheme.typography.bodyMedium, color = colorScheme.onSurfaceVariant)
            }
            // Hidden while busy, so the position cannot be reset during a send.
            if (fixState == ReportFixState.MOVED && !busy) {
                TextButton(onClick = onMoveBack) { Text("Position angleichen") }
            }
            model.suggestions.forEach { b ->
                AlertSuggestionButton(b.label, selected = b.selected, onClick = { onPick(b) })
            }
            AlertMoreSuggestionsToggle(
                live = model.moreAvailable,
                expanded = model.moreShown,
                onClick = { moreOpen = !moreOpen },
            )
            photo()
            if (note != null) {
                Text(note, style = MaterialTheme.typography.bodySmall, color = colorScheme.error)
            }
        }
        // The divider only shows when the middle part actually scrolls.
        if (scrollState.canScrollForward || scrollState.canScrollBackward) {
            HorizontalDivider(color = colorScheme.outlineVariant)
        }
        Spacer(Modifier.height(10.dp))
        Row {
            Icon(
                Icons.Outlined.Info,
                null,
                Modifier.padding(top = 1.dp).size(16.dp),
                tint = colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                "Die Meldung erscheint genau an diesem Ort auf der Karte.",
                color = colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(10.dp))
        ReportSendButton(onSend, canSend, busy, Modifier.fillMaxWidth())
    }
}

/**
 * The when is exhaustive, so a new ReportFixState will not compile until it gets an icon here.
 */
fun reportFixIcon(state: ReportFixState): ImageVector = when (state) {
    ReportFixState.SEARCHING -> AppIcons.locationSearching
    ReportFixState.FIX -> AppIcons.myLocation
    ReportFixState.MOVED -> AppIcons.editLocation
}
