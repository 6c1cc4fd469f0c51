package ch.elmera.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.Dp

/**
 * Content slot of the direction panel. Its fields are captured once and handed to
 * directionPanelContent together with the composer and change bits, so the field order must match
 * that function's parameters.
 */
class DirectionPanelContentLambda(
    val ui: ReportDirectionUi,
    val heading: State<Double>,
    val centre: Pair<Double, Double>,
    val fix: Pair<Double, Double>?,
    val tiles: Map<ReportMapTiles.Tile, ImageBitmap>,
    val onDirectionOn: ((Boolean) -> Unit)?,
    val discSize: Dp,
    val directionOn: Boolean,
    val dragging: Boolean,
    val onConfirm: ((Any?) -> Unit)?,
    val onCancel: ((Any?) -> Unit)?,
    val changedFlags: Int,
    val changedFlags1: Int,
    val defaultFlags: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        ReportDirectionUi.directionPanelContent(
            ui, heading, centre, fix, tiles, onDirectionOn, discSize, directionOn, dragging,
            onConfirm, onCancel, changedFlags, changedFlags1, defaultFlags, composer, changed,
        )
    }
}
