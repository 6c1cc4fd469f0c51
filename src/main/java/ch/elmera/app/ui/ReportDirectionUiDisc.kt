package ch.elmera.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ch.elmera.app.upload.CompassReading

/**
 * Square disc whose width is capped at discSize. Its arrow uses a frozen heading while a drag is
 * under way and the live magnetic reading otherwise.
 */
@Composable
private fun ReportDirectionUi.DirectionDisc(
    discSize: Dp,
    reading: CompassReading?,
    declination: Double,
    centre: Pair<Double, Double>,
    fix: Pair<Double, Double>?,
    tiles: Map<ReportMapTiles.Tile, ImageBitmap>,
    drag: Modifier,
    directionOn: Boolean,
    onDirectionOn: ((Boolean) -> Unit)?,
    frozenDeg: MutableState<Double?>
) {
    Box(
        modifier = Modifier
            .widthIn(max = discSize)
            .fillMaxWidth()
            .aspectRatio(1f),
        contentAlignment = Alignment.TopStart,
    ) {
        // A frozen value takes priority over the live reading; with neither, the arrow gets no
        // heading. When direction is off, the arrow is still drawn but at 38% opacity.
        DirectionArrow(
            actualHeading = frozenDeg.value ?: reading?.magneticDeg,
            declination = declination,
            centre = centre,
            fix = fix?.first,
            tiles = tiles,
            panelDrag = drag,
            active = directionOn,
            modifier = if (directionOn) Modifier else Modifier.alpha(0.38f),
        )
        // The map attribution appears only when tiles are present and a reading exists.
        if (tiles.isNotEmpty() && reading != null) {
            Text(
                text = "© swisstopo",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
                modifier = Modifier.align(Alignment.BottomEnd),
            )
        }

        // A null callback hides both toggles, leaving directionOn fixed as passed in.
        if (onDirectionOn != null) {
            if (directionOn) {
                IconButton(
                    onClick = { onDirectionOn(false) },
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(40.dp),
                ) {
                    Icon(Icons.Filled.Close, contentDescription = "Turn direction off")
                }
            } else {
                // The button is centred but pushed 64dp down, and its unbounded width keeps the
                // label from being clipped by a narrow disc.
                FilledTonalButton(
                    onClick = { onDirectionOn(true) },
                    contentPadding = PaddingValues(horizontal = 14.dp),
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(top = 64.dp)
                        .wrapContentWidth(unbounded = true),
                ) { Text("Turn direction on") }
            }
        }
    }
}
