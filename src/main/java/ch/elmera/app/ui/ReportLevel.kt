/*
 * Feeds a report level meter and draws the status line that shows it. ReportLevelEffect picks the
 * source. When no global measurement is running, calibration is set and the screen is at least
 * STARTED, it opens a local ReportLevelMic. Otherwise it copies new ticks from container.live into
 * the meter. ReportStatusLine reads meter.now and places the level line and the place line, each
 * optionally paired with extra content through BesideOrBelow. Lines wrap only between whole parts,
 * because reportStatusNoBreak joins the digit-bearing parts with non-breaking spaces.
 */
package ch.elmera.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import ch.elmera.app.container
import ch.elmera.app.icons.AppIcons
import ch.elmera.dsp.EngineConfig
import ch.elmera.dsp.LafTick
import ch.elmera.dsp.MeasurementEngine
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Key that links the appendInlineContent call to the entry in the inline map, so both places must
 * use the same value.
 */
private const val STATUS_MIC = "mic"

/** Messengine, die jeden Pegel-Tick nur an das [meter] weiterreicht. */
fun reportLevelEngine(
    offsetDb: Double,
    calibrated: Boolean,
    calibrationId: Long?,
    source: String,
    meter: ReportLevelMeter,
): MeasurementEngine {
    // Events are switched off and the zone is the device default, so this engine only produces
    // level ticks.
    val config = EngineConfig(
        offsetDb = offsetDb,
        calibrated = calibrated,
        calibrationId = calibrationId,
        source = source,
        eventsEnabled = false,
        zone = ZoneId.systemDefault(),
    )
    val listener = object : MeasurementEngine.Listener {
        override fun onTick(tick: LafTick) {
            meter.step(tick)
        }
    }
    // The listener is the only path from the engine to the meter, and the engine gets no
    // classifier.
    return MeasurementEngine(config, null, listener, classifier = null)
}

/**
 * Mikrofon nur dann lokal öffnen, wenn der globale Status `running`
 * false ist – bei bereits laufender Toolbar-Messung greift die
 * Komponente nur lesend auf den Live-State zu.
 */
@Composable
fun ReportLevelEffect(meter: ReportLevelMeter, calibrated: Boolean) {
    val ctx = LocalContext.current
    val container = ctx.container
    val live by container.live.collectAsState()
    val running = live.running
    val isOwningState = LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    // Below STARTED the key changes and the effect re-runs without a mic, so the local microphone
    // closes when the screen leaves the foreground.
    val isStarted = isOwningState.value.isAtLeast(Lifecycle.State.STARTED)
    // Any change of the three keys disposes the previous mic before deciding again. For example,
    // running turning true closes the local mic, and no new one is created.
    DisposableEffect(running, calibrated, isStarted) {
        val mic = if (!running && calibrated && isStarted) {
            ReportLevelMic(ctx.applicationContext, meter)
        } else null
        val openJob = if (mic != null) {
            // Opening runs on IO in the app scope, and the returned job is kept so a dispose can
            // cancel an open that is still pending.
            container.appScope.launch(Dispatchers.IO) { mic.open(container) }
        } else null
        onDispose {
            // The open job is cancelled first; closing is a separate launch and is not tied to
            // this composition.
            openJob?.cancel()
            if (mic != null) {
                // Cleanup im App-Scope, damit er das onDispose überlebt.
                container.appScope.launch(Dispatchers.IO) { mic.close() }
            }
        }
    }
    // The LaunchedEffect exists only while running is true, so it is cancelled as soon as the
    // global measurement stops.
    if (running) {
        // Live-Pegel aus dem laufenden Live-State weiterreichen.
        LaunchedEffect(Unit) {
            // The live state can emit again with the same tick, for example when other fields
            // change. Only a new tickEpochMs steps the meter. MIN_VALUE lets the first running
            // state through.
            var lastTick = Long.MIN_VALUE
            container.live.collect { s ->
                if (s.running && s.tickEpochMs != lastTick) {
                    lastTick = s.tickEpochMs
                    meter.setCalibrated(s.calibrated)
                    val laf = s.lafDb
                    if (laf == null) {
                        // Without a level, the meter gets NaN values with the flag false instead
                        // of keeping stale numbers.
                        meter.step(Double.NaN, Double.NaN, Double.NaN, false)
                    } else {
                        // A missing tick maximum or Leq falls back to the current level. For
                        // example, laf 52.3 with lafMaxTickDb null gives a maximum of 52.3.
                        meter.step(laf, s.lafMaxTickDb ?: laf, s.leqTickDb ?: laf, true)
                    }
                }
            }
        }
    }
}

/** Ein Status-Bestandteil mit Ziffern als eine nicht umbrechbare Kette;
 *  umbrochen wird nur hinter den Trennpunkten. */
fun reportStatusNoBreak(s: String) = s.split(" · ").joinToString("\u00A0· ") { part ->
    if (part.any { it.isDigit() }) part.replace(' ', '\u00A0') else part
}

/** Live-Pegel als kurzer Text: jetziger Pegel und Spitze. */
fun reportLevelPart(now: ReportLevelNow): String =
    "${ReportLevelUi.nowText(now.lafDb)} · Spitze ${Fmt.db(now.peakDb)}"

/** Gesamter Live-Pegel als einzelne TalkBack-Durchsage. */
fun reportLevelDescription(now: ReportLevelNow): String =
    "Mikrofon läuft: ${ReportLevelUi.nowText(now.lafDb)} jetzt, ${ReportLevelUi.peakText(now.peakDb)}"

/**
 * Statuszeile mit Ortszeile; liefert das Meter einen Pegel, steht davor
 * der Live-Pegel mit Mikrofon-Symbol. Die Bestandteile brechen als
 * Ganzes um, nie innerhalb.
 */
@Composable
fun ReportStatusLine(
    meter: ReportLevelMeter?,
    fixLine: String,
    placeIcon: ImageVector,
    modifier: Modifier = Modifier,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // Null when no meter is given or it has no value yet, and this chooses between the place-only
    // layout and the level layout.
    val now = meter?.now?.collectAsState()?.value
    val cs = MaterialTheme.colorScheme
    // The mic placeholder is 16 sp square and centred on the text, so the icon scales with the
    // font like the text around it.
    val inline = mapOf(
        STATUS_MIC to InlineTextContent(
            placeholder = Placeholder(16.sp, 16.sp, PlaceholderVerticalAlign.TextCenter),
        ) {
            Icon(AppIcons.mic, null, Modifier.fillMaxSize(), tint = cs.primary)
        },
    )

    // Merged semantics make TalkBack read the whole place line once as fixLine, while the icon
    // itself has no description.
    val placeLine: @Composable (Modifier) -> Unit = { m ->
        Row(
            modifier = m.semantics(mergeDescendants = true) {
                contentDescription = fixLine
            },
            verticalAlignment = Alignment.Top,
        ) {
            Icon(
                placeIcon,
                contentDescription = null,
                // Ortssymbol leicht nach unten versetzt.
                modifier = Modifier.padding(top = 2.dp).size(with(LocalDensity.current) { 16.sp.toDp() }),
                tint = cs.primary,
            )
            Spacer(Modifier.width(4.dp))
            Text(reportStatusNoBreak(fixLine), style = MaterialTheme.typography.bodyMedium)
        }
    }

    // Eine Zeile, optional mit Beiwerk daneben oder darunter.
    val besideRow: @Composable ((@Composable () -> Unit)?, @Composable (Modifier) -> Unit) -> Unit = { side, line ->
        if (side == null) line(Modifier) else BesideOrBelow({ line(Modifier) }, side)
    }

    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Without a level, trailing takes the place line's row. If both sides are given, leading
        // gets its own second row with an empty line, where BesideOrBelow puts it right-aligned.
        if (now == null) {
            if (trailing == null) {
                besideRow(leading, placeLine)
            } else {
                besideRow(trailing, placeLine)
                if (leading != null) besideRow(leading, {})
            }
        } else {
            // With a level, leading sits beside the level line and trailing beside the place line
            // below it.
            besideRow(leading) { m ->
                Text(
                    text = buildAnnotatedString {
                        appendInlineContent(STATUS_MIC, ReportLevelUi.MIC_ON)
                        append('\u00A0')
                        // Tabular figures keep the digits the same width, so the text does not
                        // shift as the level changes.
                        withStyle(SpanStyle(fontWeight = FontWeight.SemiBold, fontFeatureSettings = "tnum")) {
                            append(reportStatusNoBreak(ReportLevelUi.nowText(now.lafDb)))
                        }
                        // The non-breaking space before the dot allows a break only after "· ",
                        // never before it.
                        append("\u00A0· ")
                        append(reportStatusNoBreak("Spitze " + Fmt.db(now.peakDb)))
                    },
                    modifier = m.semantics {
                        contentDescription = reportLevelDescription(now)
                    },
                    style = MaterialTheme.typography.bodyMedium,
                    inlineContent = inline,
                )
            }
            besideRow(trailing, placeLine)
        }
    }
}

/**
 * Platziert [first] links und [second] rechtsbündig mit mindestens 8 dp
 * Abstand, wenn der Platz reicht; sonst `second` unter `first`. Die
 * erlaubte Umbruchstelle liegt also immer ausschliesslich zwischen den
 * beiden Komponenten, niemals innerhalb eines Texts.
 */
@Composable
private fun BesideOrBelow(first: @Composable () -> Unit, second: @Composable () -> Unit) {
    Layout(
        contents = listOf(first, second),
        measurePolicy = { (firstM, secondM), c ->
            val gap = 8.dp.roundToPx()
            val maxW = if (c.hasBoundedWidth) c.maxWidth else Int.MAX_VALUE
            val secondP = secondM.first().measure(Constraints(maxWidth = maxW))
            val firstMin = firstM.first().minIntrinsicWidth(Int.MAX_VALUE)
            val sideBySide = maxW == Int.MAX_VALUE || firstMin + gap + secondP.width <= maxW
            if (sideBySide) {
                // The first part gets only the remaining width, for example 360 − 8 − 100 = 252,
                // and may wrap internally at its allowed breaks.
                val firstP = firstM.first().measure(
                    Constraints(maxWidth = if (maxW == Int.MAX_VALUE) maxW else maxW - gap - secondP.width),
                )
                // With bounded width the row fills maxW, so the second part ends at the right
                // edge.
                val w = if (maxW == Int.MAX_VALUE) firstP.width + gap + secondP.width else maxW
                val h = maxOf(firstP.height, secondP.height)
                layout(w, h) {
                    // Both parts are centred vertically within the taller one's height.
                    firstP.place(0, (h - firstP.height) / 2)
                    secondP.place(w - secondP.width, (h - secondP.height) / 2)
                }
            } else {
                // When stacked, both parts start at x 0 and the layout takes the full maxW.
                val firstP = firstM.first().measure(Constraints(maxWidth = maxW))
                layout(maxW, firstP.height + secondP.height) {
                    firstP.place(0, 0)
                    secondP.place(0, firstP.height)
                }
            }
        },
    )
}
