/*
 * Shows the measurement history as a lazy list: a title, then a loading message, an empty message,
 * or the chart followed by one tappable card per measurement, then a bottom spacer.
 * MeasurementsScreen collects HistoryViewModel's flows and forwards chart callbacks to the model.
 * It builds the chart slot only when there are items and a window, and keeps a chart selection
 * that starts over for each window. MeasurementsContent only renders what it is given. A card tap
 * goes back through onSelect, which tells the model to show that measurement and scrolls the list
 * to the top.
 */
package ch.elmera.app.ui

import androidx.annotation.VisibleForTesting
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ch.elmera.app.data.Measurement
import ch.elmera.app.edition.EditionClips
import ch.elmera.app.icons.AppIcons
import ch.elmera.chart.ChartFmt
import ch.elmera.chart.HistoryActions
import ch.elmera.chart.HistorySection
import ch.elmera.chart.RangeMode
import ch.elmera.chart.Selection
import ch.elmera.chart.TimeWindow
import ch.elmera.chart.Windows
import ch.elmera.chart.clipRefsInTimeOrder
import java.time.ZoneId
import kotlinx.coroutines.launch

/**
 * Measurements tab: the history chart for the current window plus one card
 * per measurement. State comes from [HistoryViewModel]; the list itself is
 * rendered by [MeasurementsContent].
 */
@Composable
fun MeasurementsScreen(
    modifier: Modifier = Modifier,
    model: HistoryViewModel = viewModel(),
) {
    // Each flow is collected only while the lifecycle is at least STARTED, and each read here
    // returns its latest value.
    val items by model.items.collectAsStateWithLifecycle()
    val selected by model.selected.collectAsStateWithLifecycle()
    val window by model.window.collectAsStateWithLifecycle()
    val data by model.data.collectAsStateWithLifecycle()
    val settings by model.settings.collectAsStateWithLifecycle()
    // Passed to the chart as its limit, not used by the cards.
    val ambientFloor by model.noiseFloor.collectAsStateWithLifecycle()

    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // Chart selection resets whenever the window changes.
    val selectionState = remember(window) { mutableStateOf<Selection?>(null) }

    // Keyed on selectionState, so a new window also gives a new actions object that writes into
    // the new selection holder instead of the discarded one.
    val actions = remember(model, selectionState) {
        object : HistoryActions {
            override fun onMode(mode: RangeMode) = model.setMode(mode)
            override fun onShift(delta: Int) = model.shift(delta)
            override fun onHighlight(category: String) = model.setHighlight(category)
            override fun onSelect(selection: Selection?) {
                selectionState.value = selection
            }
        }
    }

    // Local copy because a delegated property like window cannot be smart-cast to non-null inside
    // the lambda below.
    val w = window
    // Null while loading (items null), when the list is empty, or when no window exists yet;
    // MeasurementsContent then shows the loading or empty message instead of the chart.
    val chart: (@Composable () -> Unit)? = if (items.isNullOrEmpty() || w == null) {
        null
    } else {
        {
            // The canShift results are read during composition, so the forward and back buttons
            // update only when this lambda recomposes.
            HistorySection(
                window = w,
                data = data,
                zone = model.zone,
                highlight = settings.chartHighlightCategory,
                floorDb = settings.eventMinLevelDb,
                forwardEnabled = model.canShift(+1),
                selection = selectionState.value,
                actions = actions,
                onSelect = EditionClips.player?.let { play ->
                    // Plays the tapped clip together with the window's clips
                    // in time order; without data just the tapped clip.
                    { ref: String ->
                        val refs = data?.clipRefsInTimeOrder(settings.eventMinLevelDb)
                        // Example: with data null, refs is null and the player gets ref with the
                        // one-element list [ref]; with no player at all, onSelect is null.
                        play(ref, refs ?: listOf(ref))
                    }
                },
                windEnabled = settings.showWindEvents,
                backEnabled = model.canShift(-1),
                limit = ambientFloor,
            )
        }
    }

    // Selecting a row shows it and scrolls the list back to the top.
    val onSelect = remember(model, scope, listState) {
        { id: Long ->
            model.show(id)
            // The scroll runs in the composition's scope, so it is cancelled if the screen leaves
            // composition.
            scope.launch { listState.animateScrollToItem(0) }
            // launch returns a Job, so this explicit Unit gives the lambda the type (Long) -> Unit
            // that MeasurementsContent expects.
            Unit
        }
    }

    // selectedId is null when nothing is shown, so no card is marked selected.
    MeasurementsContent(
        items = items,
        selectedId = selected?.measurement?.id,
        chart = chart,
        onSelect = onSelect,
        modifier = modifier,
        listState = listState,
    )
}

/**
 * Stateless list: title, then a loading or empty message, or the chart, a
 * hint and one card per measurement, then a footer.
 */
@Composable
fun MeasurementsContent(
    items: List<MeasurementItem>?,
    selectedId: Long?,
    // Chart slot; without it the list shows the empty message.
    chart: (@Composable () -> Unit)?,
    onSelect: (Long) -> Unit,
    modifier: Modifier = Modifier,
    listState: LazyListState = rememberLazyListState(),
    zone: ZoneId = ZoneId.systemDefault(),
) {
    // The whole screen, chart included, is one scrolling list, which lets listState scroll back to
    // item 0, the title.
    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        state = listState,
    ) {
        // The title is always item 0, whatever the loading state.
        item { TitleHero() }
        // Null while the initial load is in flight.
        when {
            // Checked first, so a null list shows loading even if a chart is supplied.
            items == null -> item { LoadingMessage() }
            // items is smart-cast to non-null here; a non-empty list without a chart falls through
            // to the empty message.
            items.isNotEmpty() && chart != null -> {
                // Chart first, then the hint and the cards.
                item { chart() }
                item {
                    // Hint row between the chart and the cards.
                    Text(
                        text = "→ Tippen zum Bearbeiten",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(horizontal = 2.dp),
                    )
                }
                // Keyed by measurement id.
                items(items, key = { it.measurement.id }) { item ->
                    val isSelected = selectedId != null &&
                        item.measurement.id == selectedId
                    // Stable click lambda per item so the card can skip.
                    val onClick = remember(onSelect, item) {
                        { onSelect(item.measurement.id) }
                    }
                    // Passing the remembered onClick keeps the lambda the same across
                    // recompositions while onSelect and item are unchanged.
                    MeasurementCard(item, isSelected, zone, onClick = onClick)
                }
            }
            // Empty list or no chart: hint.
            else -> item { EmptyMessage() }
        }
        // Bottom padding that is added in every state.
        item { Spacer(Modifier.height(16.dp)) }
    }
}

/**
 * Title card at the top of the list.
 */
@Composable
private fun TitleHero() {
    SectionCard(title = "Verlauf") {
        Text(
            text = "LAeq über die Zeit",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Shown while items is null.
 */
@Composable
private fun LoadingMessage() {
    Text(
        text = "Lade…",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(horizontal = 2.dp),
    )
}

/**
 * Shown for an empty list or when no chart is supplied.
 */
@Composable
private fun EmptyMessage() {
    Text(
        text = "Noch keine Messungen — oben auf den Startknopf tippen",
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        modifier = Modifier.padding(8.dp),
    )
}

/**
 * Noise floor text: "≤ limit" when only an upper limit is known, otherwise
 * the measured value.
 */
@VisibleForTesting internal fun humText(humDb: Double?, limitDb: Double?): String = when (limitDb) {
    // A known limit takes precedence: with limitDb 30.0 the text is based on the limit and humDb
    // is ignored; only when limitDb is null is the measured humDb formatted.
    null -> Fmt.db(humDb) + " dB(A)"
    else -> "≤ " + Fmt.db(limitDb) + " dB(A)"
}

/**
 * A running measurement shows its start time, because it has no end yet; a finished one shows the
 * zone-based label of its start–end span.
 */
@VisibleForTesting internal fun measurementTitle(m: Measurement, zone: ZoneId): String = when {
    m.isRunning -> "läuft seit ${Fmt.weekdayDateTime(m.span.startMs)}"
    else -> Windows(zone).label(TimeWindow.span(m.span.startMs, m.span.endMs))
}

/**
 * One measurement card; the selected card gets a tinted surface and a bold
 * title.
 */
@Composable
private fun MeasurementCard(
    item: MeasurementItem,
    isSelected: Boolean,
    zone: ZoneId,
    onClick: () -> Unit,
) {
    // The card shows only fields of the measurement and its precomputed summary; nothing here
    // reads the view model.
    val m = item.measurement
    val summary = item.summary
    val colorScheme = MaterialTheme.colorScheme
    // Clip comes before clickable so the ripple stays inside the rounded corners; the selected
    // semantics expose the highlight to accessibility services.
    val cardModifier = Modifier.clip(RoundedCornerShape(12.dp))
        .clickable(onClick = onClick)
        .semantics { selected = isSelected }
    // Selection is shown twice, once by surface colour and once by title weight.
    val surfaceColor = if (isSelected) colorScheme.primaryContainer else colorScheme.surfaceContainer
    val titleWeight = if (isSelected) FontWeight.Bold else FontWeight.SemiBold
    SectionCard(modifier = cardModifier, color = surfaceColor) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = measurementTitle(m, zone),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = titleWeight,
                modifier = Modifier.weight(1f),
            )
            // The chip appears only when point and its cell are both non-null.
            if (m.point?.cell != null) SharedChip()
        }
        // Duration is formatted from the span, so a running measurement shows whatever durationMs
        // currently holds.
        StatRow("Dauer", Fmt.hoursMinutes(m.span.durationMs))
        StatRow("Mittel", Fmt.db(summary.laeqDb) + " dB(A)")
        StatRow(
            HUM_LABEL,
            humText(summary.humDb, summary.humLimitDb),
        )
        // NaN shows NONE_YET; other values go to ChartFmt.comma with 1 decimal below 10 and 0
        // otherwise, e.g. 4.2 asks for 1 decimal and 15.0 for 0.
        StatRow(
            "Lärmspitzen pro Stunde",
            summary.eventsPerHour.let { if (it.isNaN()) NONE_YET else ChartFmt.comma(it, if (it < 10) 1 else 0) },
        )
    }
}

/** Outlined "geteilt" chip with the cloud-done icon, shown on measurements that have a cell. */
@Composable
private fun SharedChip() = Surface(
    shape = RoundedCornerShape(8.dp),
    color = Color.Transparent,
    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
) {
    // Asymmetric padding leaves room for the icon on the start side.
    Row(
        Modifier.padding(start = 6.dp, end = 8.dp, top = 2.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // contentDescription is null because the "geteilt" text next to it already carries the
        // meaning.
        Icon(
            AppIcons.cloudDone,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = MaterialTheme.colorScheme.tertiary,
        )
        // Gap between the icon and the label.
        Spacer(Modifier.width(4.dp))
        Text(
            "geteilt",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
