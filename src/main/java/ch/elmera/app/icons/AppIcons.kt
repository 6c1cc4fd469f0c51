/*
 * Gives the app's own icon names to Material icons, mostly from the filled set. Every property is
 * a getter that returns the library's ImageVector on each read rather than storing a copy. The
 * names do not always match the Material ones, so look at the right-hand side when choosing an
 * icon.
 */
package ch.elmera.app.icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.BatteryStd
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.Construction
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.EditLocation
import androidx.compose.material.icons.filled.Flight
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Grass
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.LocationSearching
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Train
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.TwoWheeler
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.ui.graphics.vector.ImageVector

/** The app's icons, from the Material set ("cone" is the construction icon). */
object AppIcons {
    /**
     * Mapped to the standard battery glyph.
     */
    val battery: ImageVector get() = Icons.Filled.BatteryStd
    /**
     * car maps to DirectionsCar.
     */
    val car: ImageVector get() = Icons.Filled.DirectionsCar
    val close: ImageVector get() = Icons.Filled.Close
    val cloudDone: ImageVector get() = Icons.Filled.CloudDone
    /**
     * cone maps to the Construction icon.
     */
    val cone: ImageVector get() = Icons.Filled.Construction
    val download: ImageVector get() = Icons.Filled.Download
    val editLocation: ImageVector get() = Icons.Filled.EditLocation
    val flight: ImageVector get() = Icons.Filled.Flight
    val graphicEq: ImageVector get() = Icons.Filled.GraphicEq
    val grass: ImageVector get() = Icons.Filled.Grass
    val history: ImageVector get() = Icons.Filled.History
    val locationSearching: ImageVector get() = Icons.Filled.LocationSearching
    val map: ImageVector get() = Icons.Filled.Map
    val mic: ImageVector get() = Icons.Filled.Mic
    val moreHoriz: ImageVector get() = Icons.Filled.MoreHoriz
    val myLocation: ImageVector get() = Icons.Filled.MyLocation
    val photoCamera: ImageVector get() = Icons.Filled.PhotoCamera
    val speed: ImageVector get() = Icons.Filled.Speed
    val train: ImageVector get() = Icons.Filled.Train
    /**
     * truck maps to LocalShipping.
     */
    val truck: ImageVector get() = Icons.Filled.LocalShipping
    val tune: ImageVector get() = Icons.Filled.Tune
    val twoWheeler: ImageVector get() = Icons.Filled.TwoWheeler
    val videocam: ImageVector get() = Icons.Filled.Videocam
    /**
     * The auto-mirrored variant flips in right-to-left layouts, unlike the plain filled icons
     * above.
     */
    val volumeUp: ImageVector get() = Icons.AutoMirrored.Filled.VolumeUp
}
