package ch.elmera.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.Dp

/**
 * Controls slot of the direction panel. It carries the same fields as the content slot but
 * forwards them to directionPanelControls, so both parameter lists must be kept in the same order.
 */
class DirectionPanelControlsLambda(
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
        ReportDirectionUi.directionPanelControls(
            ui, heading, centre, fix, tiles, onDirectionOn, discSize, directionOn, dragging,
            onConfirm, onCancel, changedFlags, changedFlags1, defaultFlags, composer, changed,
        )
    }
}
