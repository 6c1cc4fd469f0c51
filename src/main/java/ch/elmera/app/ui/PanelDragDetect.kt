package ch.elmera.app.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pan-map-to-move behaviour of the panel.
 *
 * At drag start the pixel offset of [movedNow] relative to [fix] is recorded
 * (zero if nothing has been moved yet). Each drag event's screen delta is
 * rotated by the frozen or live heading plus [declination] into map space,
 * added to that offset and clamped by [ReportMapTiles.clampOffset]. The
 * clamped offset is converted back to a position via
 * [ReportMapTiles.offsetToLatLon] and passed to [onMoveNow]; only if it
 * accepts does the recorded offset advance, otherwise it stays where it was.
 */
internal suspend fun PointerInputScope.panelDragDetect(
    fix: Pair<Double, Double>,
    movedNow: State<Pair<Double, Double>?>,
    declination: Double,
    frozenDeg: MutableState<Double?>,
    heading: State<Double?>,
    onMoveNow: State<(Pair<Double, Double>) -> Boolean>,
) {
    // The same zoom converts both ways, so an offset recorded at drag start maps back to the same
    // position.
    val zoom = 18
    // A zero offset stands for the fix itself.
    val dragBase = 0.0 to 0.0
    // This lives only for this detector call, so restarting the pointer input resets it to the
    // base.
    var dragAnchorPixel = dragBase
    // Each delta is added to the last accepted offset, so rejected moves never accumulate. For
    // example, heading 90 and declination 2 rotate by -92 degrees.
    detectDragGestures(
        onDragStart = {
            val fixPx = ReportMapTiles.canvasScale(size.width.toDouble(), fix.first)
            dragAnchorPixel = movedNow.value?.let { ReportMapTiles.latLonToOffset(fix, it, zoom, fixPx) } ?: dragBase
        },
        onDrag = { change, dragAmount ->
            change.consume()
            val fixPx = ReportMapTiles.canvasScale(size.width.toDouble(), fix.first)
            val headingDeg = frozenDeg.value ?: heading.value ?: 0.0
            val rotation = -(headingDeg + declination)
            val mapDelta = ReportMapTiles.screenDragToMapOffset(dragAmount.x.toDouble(), dragAmount.y.toDouble(), rotation)
            val raw = dragAnchorPixel.first + mapDelta.first to dragAnchorPixel.second + mapDelta.second
            val clampedPixel = ReportMapTiles.clampOffset(raw, fix.first, fixPx)
            val newAnchor = ReportMapTiles.offsetToLatLon(fix, clampedPixel, zoom, fixPx)
            if (onMoveNow.value(newAnchor)) dragAnchorPixel = clampedPixel
        },
    )
}
