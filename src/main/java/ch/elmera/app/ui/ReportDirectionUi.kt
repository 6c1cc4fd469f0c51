package ch.elmera.app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.hardware.GeomagneticField
import android.view.Surface
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import ch.elmera.app.compass.Compass
import ch.elmera.app.upload.CompassReading
import ch.elmera.app.upload.ReportDirection
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * UI for the optional "Fahrtrichtung" (direction of travel) of a report.
 */
object ReportDirectionUi {
    const val AVAILABLE = true

    // German copy strings.
    const val DIRECTION_OFF = "Richtung weglassen"
    const val DIRECTION_ON = "Richtung angeben"
    const val DIRECTION_NONE = "Ohne Richtung"
    const val POINT_HINT = "Telefon in die Fahrtrichtung halten"
    const val POINT_HINT_OFF = "Es wird keine Fahrtrichtung gesendet."
    const val CALIBRATE_HINT =
        "Kompass ungenau: Telefon in Form einer Acht bewegen."

    /** Default disc size in dp. */
    const val DISC_DP = 220

    /** Disc alpha while no direction is given. */
    private const val OFF_ALPHA = 0.38f

    /** Wait before loading street tiles for a new centre. */
    const val TILE_DEBOUNCE_MS = 300L

    // Inverts and dims the light street tiles for the dark theme.
    private val INVERT_DIM = ColorMatrix(
        floatArrayOf(
            -0.82f, 0f, 0f, 0f, 209f,
            0f, -0.82f, 0f, 0f, 209f,
            0f, 0f, -0.82f, 0f, 209f,
            0f, 0f, 0f, 1f, 0f,
        )
    )

    private val CARDINALS = listOf("N", "O", "S", "W")

    /** Magnetic declination in degrees for a position/time; null if unknown. */
    fun declination(lat: Double, lon: Double, timeMs: Long): Double? =
        try {
            // Altitude is taken as 0. A NaN or infinite declination is reported as unknown, the
            // same as a thrown exception.
            GeomagneticField(lat.toFloat(), lon.toFloat(), 0f, timeMs)
                .declination.toDouble().takeIf { !it.isInfinite() && !it.isNaN() }
        } catch (_: Exception) {
            null
        }

    /** Magnetic heading as the direction label without its "Richtung " prefix, plus the rounded degrees. */
    fun liveLabel(magneticDeg: Double): String {
        val deg = ReportDirection.roundDeg(magneticDeg)
        val direction = ReportDirection(deg, ReportDirection.North.MAGNETIC, ReportDirection.Accuracy.HIGH)
        return direction.label.removePrefix("Richtung ") + " \u00B7 ${deg}°"
    }

    /** Attribution for the street tiles. */
    const val TILE_ATTRIBUTION = "© swisstopo"

    /**
     * Subscribe to the compass only while the direction section is rendered; the
     * returned reading is consumed by [Panel]. Null when the device has no compass.
     */
    @Composable
    fun rememberReading(): State<CompassReading?>? {
        val context = LocalContext.current
        val reading = remember { mutableStateOf<CompassReading?>(null) }
        // Created once per composition; the callback writes into the same state that is returned,
        // so every reading recomposes readers of it.
        val compass = remember {
            Compass(
                context,
                { displayRotation(context) },
                { magnetic, status -> reading.value = CompassReading(magnetic, status) },
            )
        }
        // Lock the current screen orientation while the form is shown;
        // restored when it leaves composition.
        DisposableEffect(Unit) {
            // Lock whatever orientation is current so turning the phone to point it does not
            // rotate the screen and restart the form mid-aim.
            val activity = findActivity(context)
            val original = activity?.requestedOrientation
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
            onDispose {
                // The previous value is put back only when an Activity was found; with no Activity
                // nothing was changed, so nothing is restored.
                if (activity != null && original != null) {
                    activity.requestedOrientation = original
                }
            }
        }
        // The sensor runs only while resumed: it starts on resume and stops on pause or when the
        // section leaves composition.
        LifecycleResumeEffect(compass) {
            compass.start()
            onPauseOrDispose { compass.stop() }
        }
        // No compass on this device: no reading at all.
        return if (compass.available) reading else null
    }

    /**
     * The "Fahrtrichtung" section under the map: a header with the live direction and
     * hints, plus — unless [compact] — the compass disc drawn over a small street map.
     * While a reading and street tiles are there, dragging on the disc hands positions
     * to [onMove], which returns whether the position was taken; [onDragAvailable] is
     * told whether dragging is possible.
     */
    @Composable
    fun Panel(
        reading: State<CompassReading?>,
        location: Pair<Double, Double>?,
        draggedFraction: Pair<Double, Double>?,
        placeTiles: Map<ReportMapTiles.Tile, ImageBitmap>? = null,
        onDragAvailable: (Boolean) -> Unit = {},
        discSize: Dp = DISC_DP.dp,
        compact: Boolean = false,
        enabled: Boolean = true,
        onToggle: ((Boolean) -> Unit)? = null,
        onMove: (Pair<Double, Double>) -> Boolean,
    ) {
        // Compact mode shows only the header and hints: no disc, no tile loading and no dragging.
        if (compact) {
            PanelLines(reading.value, enabled) {}
            return
        }
        // Heading frozen while a finger is on the disc.
        var dragHeading by remember(location) { mutableStateOf<Double?>(null) }
        var dragging by remember(location) { mutableStateOf(false) }
        val mapCenter = draggedFraction ?: location
        // No tiles handed in: load the street map, but not while dragging.
        val fallbackTiles = if (placeTiles != null) emptyMap() else rememberStreetTiles(location, if (!dragging) mapCenter else null)
        val tiles = placeTiles ?: fallbackTiles
        // Declination turns magnetic north into geographic north. Recompute
        // on a new location only.
        val declination = remember(location) {
            // Without a location or a known declination this is 0.0, so magnetic north is drawn as
            // geographic north.
            location?.let { this@ReportDirectionUi.declination(it.first, it.second, System.currentTimeMillis()) } ?: 0.0
        }
        val current = reading.value
        // These let the pointer blocks, which restart only on a new location, read the latest
        // heading, dragged centre and callback without losing the gesture in progress.
        val latestMagnetic by rememberUpdatedState(current?.magneticDeg)
        val latestDragged by rememberUpdatedState(draggedFraction)
        val latestOnMove by rememberUpdatedState(onMove)
        // Drag only while there is a live reading and a map to drag over.
        val dragEnabled = location != null && tiles.isNotEmpty() && current != null
        val latestOnDragAvailable by rememberUpdatedState(onDragAvailable)
        // Also runs on first composition, so the caller always learns the initial value.
        LaunchedEffect(dragEnabled) { latestOnDragAvailable(dragEnabled) }
        val gesture = if (!dragEnabled) Modifier else Modifier
            .pointerInput(location) {
                // This observer does not consume anything and accepts already-consumed downs, so
                // it sees every touch alongside the drag detector below.
                awaitEachGesture {
                    awaitFirstDown(requireUnconsumed = false)
                    // Freeze the heading at touch-down so the map does not turn under the finger.
                    // If there is no reading yet, it stays null and the live heading is used.
                    dragHeading = latestMagnetic
                    dragging = true
                    // Wait until no pointer is pressed, so multi-finger touches keep the heading
                    // frozen until the last finger lifts.
                    do {
                        val event = awaitPointerEvent()
                    } while (event.changes.any { it.pressed })
                    dragHeading = null
                    dragging = false
                }
            }
            .pointerInput(location) {
                detectDragGestures { change, _ ->
                    val origin = latestDragged ?: location
                    val moved = Compass.viewToFraction(
                        change.position,
                        size.width.toFloat(),
                        size.height.toFloat(),
                        dragHeading ?: latestMagnetic ?: 0.0,
                        declination,
                        origin?.first,
                        origin?.second,
                    )
                    // A move that maps to nothing or that the caller rejects is left unconsumed.
                    if (moved != null && latestOnMove(moved)) change.consume()
                }
            }
        PanelLines(current, enabled) {
            DirectionArrow(
                magneticDeg = dragHeading ?: current?.magneticDeg,
                declination = declination,
                mapCenter = mapCenter,
                scaleLatitude = location?.first,
                tiles = tiles,
                gesture = gesture,
                showArrow = enabled,
                modifier = Modifier.size(discSize).alpha(if (enabled) 1f else OFF_ALPHA),
            )
            if (onToggle != null) {
                TextButton(onClick = { onToggle(!enabled) }) {
                    Text(if (enabled) DIRECTION_OFF else DIRECTION_ON)
                }
            }
        }
    }

    /** The shared header + point hints around a mode-specific [content] block. */
    @Composable
    private fun PanelLines(
        reading: CompassReading?,
        enabled: Boolean,
        content: @Composable () -> Unit,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Question on the left, live direction on the right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    modifier = Modifier.weight(1f),
                    text = REPORT_WHERE,
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    text = when {
                        // Order matters: a switched-off direction shows "Ohne Richtung" even when
                        // a reading exists; an ellipsis is shown while waiting for the first
                        // reading.
                        !enabled -> DIRECTION_NONE
                        reading == null -> "\u2026"
                        else -> liveLabel(reading.magneticDeg)
                    },
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            Spacer(Modifier.height(2.dp))
            Text(
                modifier = Modifier.fillMaxWidth(),
                text = if (enabled) POINT_HINT else POINT_HINT_OFF,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The calibration hint needs both an enabled direction and a reading to judge.
            if (enabled && reading != null && showCalibrationHint(reading.sensorStatus)) {
                Text(
                    modifier = Modifier.fillMaxWidth(),
                    text = CALIBRATE_HINT,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            Spacer(Modifier.height(6.dp))
            content()
        }
    }

    /**
     * The compass disc: a dial turned against the heading, the street tiles around
     * [mapCenter] clipped to the disc, and the arrow (if [showArrow]). [gesture] is
     * applied after the size [modifier].
     */
    @Composable
    private fun DirectionArrow(
        magneticDeg: Double?,
        declination: Double,
        mapCenter: Pair<Double, Double>?,
        scaleLatitude: Double?,
        tiles: Map<ReportMapTiles.Tile, ImageBitmap>,
        gesture: Modifier,
        showArrow: Boolean = true,
        modifier: Modifier = Modifier,
    ) {
        val arrow = MaterialTheme.colorScheme.onSurface
        val accent = MaterialTheme.colorScheme.primary
        val disc = MaterialTheme.colorScheme.surface
        // Dark theme: invert and dim the light street tiles.
        val dark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
        val measurer = rememberTextMeasurer()
        val labelStyle = MaterialTheme.typography.labelLarge.copy(
            color = arrow,
            fontWeight = FontWeight.Medium,
        )
        val accentStyle = MaterialTheme.typography.titleMedium.copy(
            color = accent,
            fontWeight = FontWeight.Bold,
        )
        // Tile position of the disc centre.
        val tilePoint = remember(mapCenter) {
            mapCenter?.let { ReportMapTiles.tilePoint(it.first, it.second) }
        }
        // The map fades in and out over 400 ms. It stays hidden without tiles or without a live
        // heading.
        val mapAlpha by animateFloatAsState(
            targetValue = if (tiles.isEmpty() || magneticDeg == null) 0f else 1f,
            animationSpec = tween(400),
            label = "tiles",
        )
        val invertFilter = remember(dark) {
            if (dark) ColorFilter.colorMatrix(INVERT_DIM) else null
        }
        // The size comes from the modifier, so fillMaxSize fills only the disc box. The gesture is
        // attached after it, so pointer positions are relative to that same box.
        Canvas(modifier.fillMaxSize().then(gesture)) {
            drawArrow(
                magneticDeg = magneticDeg,
                declination = declination,
                tilePoint = tilePoint,
                mapCenter = mapCenter,
                scaleLatitude = scaleLatitude,
                measurer = measurer,
                labelStyle = labelStyle,
                accentStyle = accentStyle,
                disc = disc,
                showArrow = showArrow,
                accent = accent,
                arrow = arrow,
                tilesAlpha = mapAlpha,
                tiles = tiles,
                invertFilter = invertFilter,
            )
        }
    }

    /**
     * Draws the disc: tiles turned by heading plus declination and clipped to the
     * circle, then the dial, the cardinal letters and the arrow.
     */
    private fun DrawScope.drawArrow(
        magneticDeg: Double?,
        declination: Double,
        tilePoint: ReportMapTiles.TilePoint?,
        mapCenter: Pair<Double, Double>?,
        scaleLatitude: Double?,
        measurer: TextMeasurer,
        labelStyle: TextStyle,
        accentStyle: TextStyle,
        disc: Color,
        showArrow: Boolean,
        accent: Color,
        arrow: Color,
        tilesAlpha: Float,
        tiles: Map<ReportMapTiles.Tile, ImageBitmap>,
        invertFilter: ColorFilter?,
    ) {
        val center = Offset(size.width / 2, size.height / 2)
        // Inset by 4dp so the 2dp ring stroke is not cut at the edge. For example, a 220dp disc
        // gives a radius of 106dp.
        val radius = min(size.width, size.height) / 2 - 4.dp.toPx()
        // Dials turn to the magnetic heading; without a live reading they stay put.
        val turn = -(magneticDeg ?: 0.0).toFloat()
        val live = magneticDeg != null
        val alpha = if (live) 1f else 0.4f
        val tilesShown = tilesAlpha > 0f
        if (live && tilePoint != null && mapCenter != null && tilesShown) {
            val circle = Path().apply { addOval(Rect(center, radius)) }
            // Scale follows the report location's latitude when known, so dragging the centre does
            // not change the zoom.
            val scale = ReportMapTiles.canvasScale(size.width.toDouble(), scaleLatitude ?: mapCenter.first)
            clipPath(circle) {
                // Tiles are north-up geographically, so they turn by heading plus declination. For
                // example, a heading of 90° with 3° declination turns them by -93°. Dial and
                // letters turn by the magnetic heading only.
                rotate(-((magneticDeg ?: 0.0) + declination).toFloat(), center) {
                    drawImages(tiles, tilePoint, center, scale, tilesAlpha, invertFilter)
                }
            }
        }
        // Dial ring and ticks, turned against the heading.
        rotate(turn, center) {
            drawCircle(
                color = arrow.copy(alpha = 0.35f * alpha),
                radius = radius,
                center = center,
                style = Stroke(width = 2.dp.toPx()),
            )
            // 16 ticks 22.5° apart; every fourth tick (0°, 90°, 180°, 270°) is long and strong.
            repeat(16) { i ->
                val major = i % 4 == 0
                val angle = Math.toRadians(i * 22.5)
                val length = if (major) 12.dp.toPx() else 6.dp.toPx()
                // In screen coordinates y grows downward. Negating the cosine puts angle 0 at the
                // top, with angles increasing clockwise.
                val s = sin(angle).toFloat()
                val c = -cos(angle).toFloat()
                drawLine(
                    color = arrow.copy(alpha = (if (major) 0.7f else 0.4f) * alpha),
                    start = Offset(center.x + s * radius, center.y + c * radius),
                    end = Offset(center.x + s * (radius - length), center.y + c * (radius - length)),
                    strokeWidth = (if (major) 2.dp else 1.dp).toPx(),
                )
            }
        }
        // N/O/S/W letters 24dp inside the ring, on a backdrop while tiles show.
        if (live) {
            val ring = radius - 24.dp.toPx()
            CARDINALS.forEachIndexed { i, text ->
                val layout = measurer.measure(text, if (i == 0) accentStyle else labelStyle)
                // Letters are placed outside the rotate block so their text stays upright. The
                // turn is therefore added to each letter's angle by hand. N, O, S and W sit at 0°,
                // 90°, 180° and 270° plus the turn.
                val angle = Math.toRadians(i * 90.0 + turn)
                val at = Offset(center.x + sin(angle).toFloat() * ring, center.y - cos(angle).toFloat() * ring)
                if (tilesShown) {
                    // The backdrop fades with the tiles, keeping letters readable over the map.
                    drawCircle(
                        color = disc.copy(alpha = tilesAlpha * 0.75f),
                        radius = 11.dp.toPx(),
                        center = at,
                    )
                }
                drawText(
                    textLayoutResult = layout,
                    topLeft = Offset(at.x - layout.size.width / 2f, at.y - layout.size.height / 2f),
                )
            }
        }
        // The arrow stays pointing up, the way the phone points.
        val arrowSize = radius * 0.62f
        // The arrow tip is arrowSize above the centre. The head is 0.72·arrowSize wide and the
        // shaft 0.24·arrowSize wide, reaching 0.7·arrowSize below the centre.
        val tip = Path().apply {
            moveTo(center.x, center.y - arrowSize)
            lineTo(center.x - arrowSize * 0.36f, center.y - arrowSize * 0.25f)
            lineTo(center.x - arrowSize * 0.12f, center.y - arrowSize * 0.25f)
            lineTo(center.x - arrowSize * 0.12f, center.y + arrowSize * 0.7f)
            lineTo(center.x + arrowSize * 0.12f, center.y + arrowSize * 0.7f)
            lineTo(center.x + arrowSize * 0.12f, center.y - arrowSize * 0.25f)
            lineTo(center.x + arrowSize * 0.36f, center.y - arrowSize * 0.25f)
            close()
        }
        // Without a live heading the arrow is drawn faint in the plain colour instead of the
        // accent.
        if (showArrow) drawPath(tip, color = if (live) accent else arrow.copy(alpha = 0.3f))
        // Center dot.
        if (tilesShown) {
            drawCircle(color = disc, radius = 5.dp.toPx(), center = center)
            drawCircle(color = arrow, radius = 3.dp.toPx(), center = center)
        }
    }

    /** Draws each tile at its place relative to [center], faded by [tilesAlpha]. */
    private fun DrawScope.drawImages(
        tiles: Map<ReportMapTiles.Tile, ImageBitmap>,
        tilePoint: ReportMapTiles.TilePoint,
        center: Offset,
        scale: Double,
        tilesAlpha: Float,
        invertFilter: ColorFilter?,
    ) {
        for ((tile, image) in tiles) {
            val rect = ReportMapTiles.placement(tile, tilePoint, scale)
            // Each edge is rounded on its own rather than rounding offset and size, so tiles whose
            // edges meet at the same coordinate land on the same pixel.
            val left = (center.x + rect[0]).roundToInt()
            val top = (center.y + rect[1]).roundToInt()
            val right = (center.x + rect[2]).roundToInt()
            val bottom = (center.y + rect[3]).roundToInt()
            drawImage(
                image = image,
                dstOffset = IntOffset(left, top),
                dstSize = IntSize(right - left, bottom - top),
                alpha = tilesAlpha * 0.6f,
                colorFilter = invertFilter,
                filterQuality = FilterQuality.Medium,
            )
        }
    }

    /**
     * Street tiles around [center], kept per [location]. Loading starts
     * [TILE_DEBOUNCE_MS] after the centre settles; a null centre loads nothing.
     */
    @Composable
    private fun rememberStreetTiles(
        location: Pair<Double, Double>?,
        center: Pair<Double, Double>?,
    ): Map<ReportMapTiles.Tile, ImageBitmap> {
        // Cache, fetcher, in-flight set and limiter are all keyed on location, so a new location
        // starts from empty.
        val loaded = remember(location) { mutableStateMapOf<ReportMapTiles.Tile, ImageBitmap>() }
        val fetcher = remember(location) { ReportTileFetcher() }
        // Tiles being fetched right now, so none is requested twice.
        val inFlight = remember(location) { mutableSetOf<ReportMapTiles.Tile>() }
        // At most four tile downloads at a time.
        val limit = remember(location) { Semaphore(4) }
        // Downloads run in this scope, not in the effect, so a centre change does not cancel them;
        // they end only when the composable leaves composition.
        val scope = rememberCoroutineScope()
        // Closes the old fetcher when the location changes, and the current one when the section
        // leaves composition.
        DisposableEffect(fetcher) { onDispose { fetcher.close() } }
        LaunchedEffect(fetcher, center) {
            if (location == null || center == null) return@LaunchedEffect
            // A new centre within 300 ms cancels this wait, so only a settled centre starts
            // downloads.
            delay(TILE_DEBOUNCE_MS)
            for (tile in ReportMapTiles.tilesAround(center.first, center.second)) {
                // Skips tiles already loaded, and tiles still being fetched (add returns false for
                // those).
                if (tile in loaded || !inFlight.add(tile)) continue
                scope.launch {
                    try {
                        // A null result is not stored, so that tile is requested again on the next
                        // centre.
                        limit.withPermit { fetcher.fetch(tile) }?.let { loaded[tile] = it }
                    } finally {
                        // Cleared even on failure or cancellation so the tile can be requested
                        // again.
                        inFlight.remove(tile)
                    }
                }
            }
        }
        // A snapshot map, so the disc recomposes as each tile arrives.
        return loaded
    }

    /** Current display rotation for the compass; [Surface.ROTATION_0] if unknown. */
    private fun displayRotation(context: Context): Int = try {
        // Any failure to read the display falls back to the natural orientation.
        ContextCompat.getDisplayOrDefault(context).rotation
    } catch (_: Exception) {
        Surface.ROTATION_0
    }

    /**
     * The owning Activity behind a (possibly wrapped) [Context], or null.
     */
    private fun findActivity(context: Context): Activity? {
        var current: Context? = context
        // Unwraps base contexts until an Activity is found. A context that is not a wrapper ends
        // the search with null.
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }

    /** Calibration hint for an unreliable (0) or low-accuracy (1) magnetometer status. */
    fun showCalibrationHint(sensorStatus: Int): Boolean = sensorStatus in 0..1
}
