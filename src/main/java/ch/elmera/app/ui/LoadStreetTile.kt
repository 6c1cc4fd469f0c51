package ch.elmera.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Fetches one street-map tile while holding a permit of [gate], then stores it
 * and drops the tiles that [ReportMapTiles.evict] selects around [at].
 */
internal suspend fun loadStreetTile(
    gate: Semaphore,
    pending: MutableSet<ReportMapTiles.Tile>,
    tile: ReportMapTiles.Tile,
    tiles: SnapshotStateMap<ReportMapTiles.Tile, ImageBitmap>,
    at: ReportMapTiles.TilePoint,
    fetcher: ReportTileFetcher,
) {
    // Only the fetch holds a permit, so the semaphore limits concurrent downloads, not map
    // updates.
    val bitmap = gate.withPermit {
        withContext(Dispatchers.IO) { fetchStreetTile(fetcher, tile) }
    }
    // The tile is removed even on a null result, so it can be requested again.
    pending.remove(tile)
    if (bitmap != null) {
        tiles[tile] = bitmap
        for (dropped in ReportMapTiles.evict(tiles.keys, at)) tiles.remove(dropped)
    }
}
