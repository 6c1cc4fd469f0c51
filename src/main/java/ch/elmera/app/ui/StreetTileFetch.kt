/*
 * Fetches one street-map tile by handing it to the given fetcher, passing back its bitmap or null
 * unchanged.
 */
package ch.elmera.app.ui

import androidx.compose.ui.graphics.ImageBitmap

internal fun fetchStreetTile(fetcher: ReportTileFetcher, tile: ReportMapTiles.Tile): ImageBitmap? = fetcher.fetch(tile)
