/*
 * Draws one window's level chart on a Canvas and maps taps back to data. Drawing and tap handling
 * share one geometry: a left strip of AXIS_PX for dB labels, a bottom strip of LABEL_PX for time
 * labels, time linear across the rest of the width and level linear over model.yRange. A tap turns
 * its x back into a time, finds the nearest event or valid point, and reports it through
 * actions.onSelect. The caller passes that selection back in, which draws a cursor and the text
 * under the chart, before the legend and notes.
 */
package ch.elmera.chart

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ch.elmera.dsp.NoiseEvent
import kotlin.math.abs

/**
 * The level chart of one window: grid and axis labels, the L10–L90 band and the LAeq line with
 * its holes, shaded gaps, the event lane (highlight category, others, wind), the noise-floor
 * band, and a tap that selects the nearest point or event.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HistoryChart(
    model: ChartModel?,
    actions: HistoryActions,
    stale: Boolean,
    selection: Selection?,
    forwardEnabled: Boolean,
    background: Color,
    onSelect: ((String) -> Unit)?,
    window: TimeWindow,
    floorDb: Double,
    colorScheme: ColorScheme,
    palette: ChartPalette,
    legendName: String,
) {
    val measurer = rememberTextMeasurer()
    val labelStyle = TextStyle(fontSize = 10.sp, color = palette.label)
    // A stale chart is drawn at half opacity but still takes taps.
    Column(Modifier.padding(8.dp).alpha(if (stale) 0.5f else 1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // return@Column ends only the column's content, so an empty model shows just this text.
        if (model == null || model.isEmpty) {
            Text(NO_VALUE_YET, style = MaterialTheme.typography.bodySmall, color = colorScheme.onSurfaceVariant)
            return@Column
        }
        // Drawing and taps use the model's window for all positions.
        val w = model.window
        Canvas(
            Modifier.fillMaxWidth().height(180.dp)
                .semantics { contentDescription = "Pegelverlauf ${model.summary.line()}" }
                .pointerInput(model) {
                    // pointerInput is keyed on model, so the tap handler restarts with each new
                    // model instead of keeping an old one.
                    detectTapGestures { pos ->
                        val plot = plotWidth(size.width.toFloat())
                        // This inverts x() below. For example, a 356 px canvas gives a 300 px
                        // plot, and a tap at x = 206 lands at (206 − 56) / 300 = 0.5, half-way
                        // through the window.
                        val t = w.startMs + ((pos.x - AXIS_PX) / plot * w.durationMs).toLong()
                        val events = model.highlightedEvents + model.otherEvents + model.windEvents
                        // An event counts only within a fiftieth of the window of the tap; in a
                        // one-hour window that is 72 s.
                        val event = events.minByOrNull { abs(it.startEpochMs - t) }
                            ?.takeIf { abs(it.startEpochMs - t) <= w.durationMs / 50 }
                        // The point is found independently of the event, so a selection can carry
                        // both; it is null only when neither is found.
                        val point = model.nearestValidPoint(t)
                        actions.onSelect(if (event == null && point == null) null else Selection(t, point, event))
                    }
                },
        ) {
            // Canvas paints in call order, so the background comes first and each later layer
            // covers the earlier ones.
            drawRect(background)
            val plot = plotWidth(size.width)
            fun x(t: Long) = AXIS_PX + (t - w.startMs).toFloat() / w.durationMs * plot
            // yRange.lo maps to the bottom of the plot and lo + span to the top. With lo 30, span
            // 60 and height 208, bottom is 180 and 60 dB sits at 180·(1 − 0.5) = 90.
            fun y(db: Double) = (size.height - LABEL_PX) * (1 - ((db - model.yRange.lo) / model.yRange.span)).toFloat()
            val bottom = size.height - LABEL_PX
            // The floor band spans from its top level down to the bottom and is drawn under the
            // grid and data.
            model.floorBandTopDb?.let { top -> drawRect(palette.floor, Offset(AXIS_PX, y(top)), Size(plot, bottom - y(top))) }
            for (g in model.yRange.gridlines()) {
                drawLine(palette.grid, Offset(AXIS_PX, y(g)), Offset(size.width, y(g)))
                // The label is raised 6 px so its text sits roughly level with its gridline.
                label(measurer, ChartFmt.db(g), Offset(0f, y(g) - 6f), labelStyle)
            }
            for (t in model.gridTicks) drawLine(palette.grid, Offset(x(t), 0f), Offset(x(t), bottom))
            for (a in model.axisLabels) label(measurer, a.text, Offset(x(a.tick) - 6f, bottom + 2f), labelStyle)
            for (g in model.gaps) drawRect(palette.gap, Offset(x(g.span.startMs), 0f), Size(x(g.span.endMs) - x(g.span.startMs), bottom))
            // Each segment is drawn as its own path, so the holes between segments stay open.
            for (seg in model.segments) {
                val band = Path()
                // The band runs along L10 at each point's start, out to the last point's end, then
                // back along L90 in reverse; closing it forms one polygon.
                seg.forEachIndexed { i, p -> if (i == 0) band.moveTo(x(p.startMs), y(p.l10)) else band.lineTo(x(p.startMs), y(p.l10)) }
                band.lineTo(x(seg.last().endMs), y(seg.last().l10))
                band.lineTo(x(seg.last().endMs), y(seg.last().l90))
                seg.asReversed().forEach { p -> band.lineTo(x(p.startMs), y(p.l90)) }
                band.close()
                drawPath(band, palette.band)
                val line = Path()
                seg.forEachIndexed { i, p ->
                    val mid = x((p.startMs + p.endMs) / 2)
                    if (i == 0) line.moveTo(mid, y(p.laeq)) else line.lineTo(mid, y(p.laeq))
                }
                drawPath(line, palette.level, style = Stroke(width = 2.dp.toPx()))
            }
            fun lane(events: List<NoiseEvent>, color: Color, hollow: Boolean) {
                for (e in events) {
                    val c = Offset(x(e.startEpochMs), y(e.lafMaxDb))
                    if (hollow) drawCircle(color, 4.dp.toPx(), c, style = Stroke(1.5f)) else drawCircle(color, 3.dp.toPx(), c)
                }
            }
            // Highlighted events are drawn after the others so they stay on top; wind rings come
            // last.
            lane(model.otherEvents, palette.event, hollow = false)
            lane(model.highlightedEvents, palette.highlight, hollow = false)
            lane(model.windEvents, palette.wind, hollow = true)
            selection?.let { s -> drawLine(colorScheme.onSurface, Offset(x(s.tMs), 0f), Offset(x(s.tMs), bottom)) }
        }
        // Where the window's measuring starts, ends or pauses.
        model.summary.gapTexts.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
        selection?.let { s ->
            val fmt = TimeFmt(model.zone, model.withDates)
            // An event's text takes precedence over the point's when both are selected.
            val text = s.event?.let { "Lärmspitze ${fmt.hm(it.startEpochMs)}: ${ChartFmt.db(it.lafMaxDb)} dB(A)" }
                ?: s.point?.let { "${fmt.hm(it.startMs)}: Mittel ${ChartFmt.db(it.laeq)} dB(A)" }
            if (text != null) Text(text, style = MaterialTheme.typography.bodySmall)
            val ref = s.event?.let(model::clipRefOf)
            // The listen button appears only for an event that has a clip reference, and only when
            // a handler was given.
            if (ref != null && onSelect != null) TextButton(onClick = { onSelect(ref) }) { Text("Anhören") }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            LegendItem(Swatch.Line(palette.level), "Mittel")
            LegendItem(Swatch.Band(palette.band), BAND_LEGEND)
            LegendItem(Swatch.Dot(palette.highlight), legendName)
            LegendItem(Swatch.Dot(palette.event, small = true), "andere Lärmspitzen")
            // The wind and floor entries are listed only when the chart has them.
            if (model.windEvents.isNotEmpty()) LegendItem(Swatch.Hollow(palette.wind), "Wind")
            if (model.floorBandTopDb != null) LegendItem(Swatch.Band(palette.floor), FLOOR_BAND_LABEL)
        }
        // The note is shown only for hourly points or the profile mode.
        if (model.hourly || w.mode == RangeMode.PROFILE) {
            Text(hourlyNote(w.mode, model.eventsCapped, floorDb), style = MaterialTheme.typography.bodySmall)
        }
        if (model.summary.anyRecalibrated) Text(RECALIBRATED, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * These strip sizes are raw canvas pixels and do not scale with density.
 */
private const val AXIS_PX = 56f
private const val LABEL_PX = 28f

/**
 * Keeps the plot at least 1 px wide, so the tap mapping never divides by zero or a negative width.
 */
private fun plotWidth(width: Float) = (width - AXIS_PX).coerceAtLeast(1f)

private fun DrawScope.label(measurer: TextMeasurer, text: String, at: Offset, style: TextStyle) {
    drawText(measurer, text, at, style)
}
