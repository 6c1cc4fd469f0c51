/*
 * Lays out the history screen in Compose. HistorySection turns the loaded ChartData and the
 * display settings into one remembered ChartModel. It hands that model to HistoryChart inside a
 * card, and the stat tiles and hint lines below read the same model's summary. User choices go out
 * through the HistoryActions callbacks (mode, shift by -1 or +1, highlight) and the optional
 * onSelect. Smaller helpers build the hourly caption text, decide whether the mode chooser
 * appears, draw legend swatches and lay out a single stat tile.
 */
package ch.elmera.chart

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ch.elmera.dsp.NoiseFloor

import java.time.ZoneId

/**
 * History view, top to bottom: the mode chooser (for longer windows), the window
 * label with back/forward navigation, the chart card, the category row, the stat
 * tiles and the hint/summary lines.
 */
@Composable
fun HistorySection(
    window: TimeWindow,
    data: ChartData?,
    zone: ZoneId,
    highlight: String,
    floorDb: Double,
    forwardEnabled: Boolean,
    selection: Selection?,
    actions: HistoryActions,
    modifier: Modifier = Modifier,
    onSelect: ((String) -> Unit)? = null,
    windEnabled: Boolean = false,
    backEnabled: Boolean = true,
    limit: NoiseFloor.Limit? = null,
) {
    // Windows depends only on the zone, so it is rebuilt only when the zone changes. It supplies
    // the window label and the crossesDates check used for the loudest-event time.
    val windows = remember(zone) { Windows(zone) }

    // All derived chart content and formatted readouts come from one model.
    val model: ChartModel? = remember(data, zone, highlight, floorDb, windEnabled, limit) {
        // The remember keys must list every argument passed to build; leaving one out would keep
        // showing a model built from its old value. Null data yields a null model, which makes the
        // tiles show "–" and hides both hint lines.
        data?.let { ChartModel.build(it, zone, highlight, floorDb, windEnabled, limit) }
    }

    // The data still belongs to another window (or is not loaded yet).
    val stale = data == null || data.window != window

    val colorScheme = MaterialTheme.colorScheme
    val palette = ChartPalette.current()
    // Looked up here once and handed to HistoryChart, so the chart legend names the highlighted
    // category the same way throughout.
    val legendName = ChartCategories.legendName(highlight)
    val horizontalPadding = 16.dp
    // The list order is the segment order; its index and size feed itemShape, so the first and
    // last buttons get the rounded outer ends.
    val modes = listOf(RangeMode.SPAN to "Messung", RangeMode.PROFILE to "Tagesverlauf")

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Mode chooser, shown for the profile view and for windows of a day or more.
        if (showsModeChoice(window)) {
            SingleChoiceSegmentedButtonRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = horizontalPadding),
            ) {
                // A segment counts as selected when window.mode equals its mode; the click reports
                // that mode through actions.onMode.
                modes.forEachIndexed { index, (mode, label) ->
                    SegmentedButton(
                        selected = window.mode == mode,
                        onClick = { actions.onMode(mode) },
                        shape = SegmentedButtonDefaults.itemShape(index, modes.size),
                        label = { Text(label) },
                    )
                }
            }
        }

        // Window label with navigation.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = horizontalPadding),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Back shifts the window by -1. It is enabled by default because backEnabled defaults
            // to true, while forward has no default and must be decided by the caller.
            IconButton(
                onClick = { actions.onShift(-1) },
                enabled = backEnabled,
                modifier = Modifier.semantics { contentDescription = "frühere Messung" },
            ) {
                // The icon has no description of its own because the surrounding IconButton
                // already carries one through semantics, so screen readers announce it once.
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null)
            }
            // weight(1f) gives the label all width left between the two buttons; one line with
            // ellipsis keeps the row height fixed for long labels.
            Text(
                text = windows.label(window),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            // Forward shifts by +1 and follows forwardEnabled, which is also passed to
            // HistoryChart.
            IconButton(
                onClick = { actions.onShift(+1) },
                enabled = forwardEnabled,
                modifier = Modifier.semantics { contentDescription = "spätere Messung" },
            ) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
            }
        }

        // The same surface colour serves as the card's container and as the chart's background, so
        // the chart's drawing blends into the card.
        val surface = colorScheme.surface
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = horizontalPadding),
            colors = CardDefaults.cardColors(containerColor = surface),
            border = BorderStroke(1.dp, colorScheme.outlineVariant),
        ) {
            // The model may be null, and stale tells the chart when the model it gets was built
            // from data of another window.
            HistoryChart(
                model = model,
                actions = actions,
                stale = stale,
                selection = selection,
                forwardEnabled = forwardEnabled,
                background = surface,
                onSelect = onSelect,
                window = window,
                floorDb = floorDb,
                colorScheme = colorScheme,
                palette = palette,
                legendName = legendName,
            )
        }

        // Category row: a label, then one entry per category.
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            contentPadding = PaddingValues(horizontal = horizontalPadding),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed key "label" shares the key space with the chip keys below; LazyRow
            // requires unique keys, so no category id may equal "label".
            item(key = "label") {
                Text(
                    text = "Lautstärke",
                    style = MaterialTheme.typography.labelMedium,
                    color = colorScheme.onSurfaceVariant,
                )
            }
            // Each entry is an (id, name) pair keyed by id, so ids must be unique. A chip is
            // selected when its id equals highlight, and tapping it reports that id through
            // onHighlight.
            items(
                items = ChartCategories.all,
                key = { it.first },
            ) { (id, name) ->
                FilterChip(
                    selected = id == highlight,
                    onClick = { actions.onHighlight(id) },
                    label = { Text(name) },
                )
            }
        }

        // Null whenever the model is null, which drives the "–" fallbacks below.
        val summary = model?.summary

        // Stat tiles: three equal columns, "–" while there is no summary.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Max)
                .padding(horizontal = horizontalPadding),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The Row's IntrinsicSize.Max height together with each tile's fillMaxHeight makes all
            // three tiles as tall as the tallest one.
            StatTile(
                label = "Grundrauschen",
                value = summary?.humText ?: "–",
                sub = HUM_NOTE,
                modifier = Modifier.weight(1f),
            )
            StatTile(
                label = "Lärmspitzen",
                value = summary?.eventsPerHourText ?: "–",
                sub = "pro Stunde",
                modifier = Modifier.weight(1f),
            )
            // The value has three cases: a loudest event gives its formatted LAFmax level, a
            // summary without one gives NO_PEAK, and no summary gives "–".
            val loudest = summary?.loudest
            // The sub-line is the loudest event's start time formatted in the zone, with the
            // formatter told whether the window crosses dates. It stays null, and so blank,
            // without an event.
            StatTile(
                label = "Lauteste",
                value = when {
                    loudest != null -> "${ChartFmt.db(loudest.lafMaxDb)} dB(A)"
                    summary != null -> NO_PEAK
                    else -> "–"
                },
                sub = loudest?.let { TimeFmt(zone, windows.crossesDates(window)).hm(it.startEpochMs) },
                modifier = Modifier.weight(1f),
            )
        }

        // Hint lines.
        if (summary?.humLimitDb != null && model?.isEmpty == false) {
            // model?.isEmpty == false is false both for a null model and for an empty one, so the
            // note needs a non-empty model and a set humLimitDb.
            Text(
                text = AT_FLOOR_NOTE,
                style = MaterialTheme.typography.bodySmall,
                color = colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = horizontalPadding),
            )
        }

        // Summary line for the highlighted category.
        if (summary != null && model?.isEmpty == false) {
            // The summary formats its own line; only the count wording for the highlighted
            // category is supplied here, from its highlightCount.
            Text(
                text = summary.line(ChartCategories.countName(highlight, summary.highlightCount)),
                style = MaterialTheme.typography.bodySmall,
                color = colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = horizontalPadding),
            )
        }
    }
}

/**
 * Example: PROFILE with capped true gives "Alle Tage übereinander, pro Stunde" followed by "; nur
 * die" HOURLY_EVENT_CAP "lautesten Spitzen."; any other mode with capped false gives "Pro Stunde;
 * nur die markierte Geräuschart."
 */
fun hourlyNote(mode: RangeMode, capped: Boolean, eventFloorDb: Double): String =
    (if (mode == RangeMode.PROFILE) "Alle Tage übereinander, pro Stunde" else "Pro Stunde") +
        (if (capped) "; nur die ${ChartModel.HOURLY_EVENT_CAP} lautesten Spitzen." else "; nur die markierte Geräuschart.")

// The mode choice is offered for the profile view and for windows of at least one day.
fun showsModeChoice(window: TimeWindow): Boolean =
    window.mode == RangeMode.PROFILE || window.durationMs >= 86_400_000L

/**
 * One legend entry: a small drawn swatch followed by its name.
 */
@Composable
internal fun LegendItem(swatch: Swatch, label: String) {
    // Swatch and label sit side by side, centred vertically, 4 dp apart.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // On this 14 by 10 dp canvas, a Dot's radius is 5 dp, or about 3.3 dp when small. Hollow
        // uses about 3.3 dp with a 1.25 dp outline. Ring uses 4 dp, so its stroke stays inside the
        // canvas. Band fills the whole canvas, and Line runs across the middle at 2 dp with round
        // caps.
        Canvas(modifier = Modifier.size(14.dp, 10.dp)) {
            when (swatch) {
                is Swatch.Dot -> drawCircle(
                    color = swatch.color,
                    radius = size.height / (if (swatch.small) 3f else 2f),
                    center = Offset(size.width / 2f, size.height / 2f),
                )
                is Swatch.Line -> drawLine(
                    color = swatch.color,
                    start = Offset(0f, size.height / 2f),
                    end = Offset(size.width, size.height / 2f),
                    strokeWidth = 2.dp.toPx(),
                    cap = StrokeCap.Round,
                )
                is Swatch.Band -> drawRect(color = swatch.color)
                is Swatch.Hollow -> drawCircle(
                    color = swatch.color,
                    radius = size.height / 3f,
                    center = Offset(size.width / 2f, size.height / 2f),
                    style = Stroke(1.25.dp.toPx()),
                )
                is Swatch.Ring -> drawCircle(
                    color = swatch.color,
                    radius = size.height / 2f - 1.dp.toPx(),
                    center = Offset(size.width / 2f, size.height / 2f),
                    style = Stroke(1.25.dp.toPx()),
                )
            }
        }
        // The label uses labelSmall with its size forced to 11 sp, so legend text stays compact
        // whatever the theme sets.
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp),
        )
    }
}

/**
 * One stat tile: small label, the big value and a sub-line that is blank when unset,
 * so the tiles of a row line up. Label and sub-line cap at two lines, the value at one.
 */
@Composable
private fun StatTile(
    label: String,
    value: String,
    sub: String?,
    modifier: Modifier = Modifier,
) {
    // fillMaxHeight only stretches the tile because the parent row measures its height with
    // IntrinsicSize.Max. The container is surfaceVariant at 55 percent opacity.
    Card(
        modifier = modifier.fillMaxHeight(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f),
        ),
    ) {
        Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
            Text(
                text = label,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = value,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A single space instead of an empty string keeps one line of sub-text height, so
            // values in neighbouring tiles stay on the same baseline.
            Text(
                text = sub ?: " ",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
