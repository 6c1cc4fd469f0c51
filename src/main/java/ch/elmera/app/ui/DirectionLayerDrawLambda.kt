package ch.elmera.app.ui

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle

/**
 * Bundles every input of one direction-layer draw into a plain object, so the draw block can be
 * passed around as a value. Each draw passes these fields on unchanged, in this order, with the
 * DrawScope added last.
 */
class DirectionLayerDrawLambda(
    val heading: Double?,
    val point: ReportMapTiles.TilePoint,
    val centre: Pair<Double, Double>,
    val declination: Double?,
    val measurer: TextMeasurer,
    val labelStyle: TextStyle,
    val valueStyle: TextStyle,
    val textColor: Long,
    val active: Boolean,
    val accent: Long,
    val muted: Long,
    val state: State<Size>,
    val radius: Double,
    val tiles: Map<ReportMapTiles.Tile, ImageBitmap>,
    val filter: ColorFilter,
) : Function1<DrawScope, Unit> {
    override fun invoke(scope: DrawScope) {
        ReportDirectionUi.drawDirectionLayer(
            heading, point, centre, declination, measurer, labelStyle, valueStyle,
            textColor, active, accent, muted, state, radius, tiles, filter, scope,
        )
    }
}
