package ch.elmera.app.ui

import android.graphics.BitmapFactory
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import ch.elmera.app.ui.ReportMapTiles.Tile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Lädt die Kacheln um [centre] und legt sie in [tiles] ab. Weicht [centre]
 * von [fix] ab, wird vorher 300 ms gewartet. Kacheln, die schon da oder
 * schon in Arbeit sind, werden übersprungen.
 */
internal suspend fun loadStreetTiles(
    fix: Pair<Double, Double>?,
    centre: Pair<Double, Double>?,
    tiles: SnapshotStateMap<Tile, ImageBitmap>,
    pending: MutableSet<Tile>,
    scope: CoroutineScope,
    gate: Semaphore,
    fetcher: ReportTileFetcher
) {
    if (fix == null || centre == null || !ReportMapTiles.inSwitzerland(centre.first, centre.second)) return
    // A centre away from the fix waits 300 ms before any tile is requested, so a moving centre
    // does not start a fetch at every step.
    if (centre != fix) delay(300)
    val ref = ReportMapTiles.tilePoint(centre.first, centre.second)
    for (tile in ReportMapTiles.tilesAround(centre.first, centre.second)) {
        if (tile !in tiles && tile !in pending) {
            // Marks the tile before launching, so a second call during the fetch skips it instead
            // of fetching it twice.
            pending.add(tile)
            scope.launch {
                try {
                    // Only the fetch and decode hold a permit, so the gate caps how many run at
                    // once.
                    val bmp = gate.withPermit {
                        withContext(Dispatchers.IO) {
                            val bytes = fetcher.fetchPng(tile) ?: return@withContext null
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                                ?.asImageBitmap()
                        }
                    }
                    if (bmp != null) {
                        // The reference comes from the centre at call time, not when the tile arrives.
                        tiles.putCompact(tile, bmp, ref.x, ref.y)
                    }
                } finally {
                    // Runs on failure, null bytes or cancellation too, so a later call can retry
                    // the tile.
                    pending.remove(tile)
                }
            }
        }
    }
}

/** Stores [bmp] and drops the tiles that [ReportMapTiles.evict] selects around ([refX], [refY]). */
internal fun SnapshotStateMap<Tile, ImageBitmap>.putCompact(tile: Tile, bmp: ImageBitmap, refX: Double, refY: Double) {
    this[tile] = bmp
    for (dropped in ReportMapTiles.evict(keys, ReportMapTiles.TilePoint(tile.z, refX, refY))) remove(dropped)
}
