package ch.elmera.app.ui

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.tan

/**
 * Web Mercator tile maths for the position picker's map backdrop, kept as
 * pure functions.
 */
object ReportMapTiles {
    const val ZOOM = 18
    const val URL_TEMPLATE =
        "https://wmts.geo.admin.ch/1.0.0/ch.swisstopo.pixelkarte-grau/default/current/3857/{z}/{x}/{y}.jpeg"

    // Bounding box of Switzerland.
    private const val WEST = 5.9
    private const val SOUTH = 45.8
    private const val EAST = 10.55
    private const val NORTH = 47.85
    const val TILE_PX = 256
    const val VIEW_M = 300.0
    const val MAX_DRAG_M = 2_000.0
    const val TILE_ALPHA = 0.6f

    /** Tile cache ceiling. */
    const val CACHE_MAX = 64

    /** Fetch timeout per tile. */
    const val TIMEOUT_MS = 5_000

    /** Parallel tile fetches. */
    const val PARALLEL = 4

    /** Response byte bound. */
    const val MAX_BYTES = 512 * 1024

    data class TilePoint(val z: Int, val x: Double, val y: Double)

    data class Tile(val z: Int, val x: Int, val y: Int)

    fun inSwitzerland(lat: Double, lon: Double): Boolean =
        lat in SOUTH..NORTH && lon in WEST..EAST

    /**
     * Long shift so z above 30 cannot overflow; at ZOOM 18 this gives 262144 tiles per axis.
     */
    private fun tiles(z: Int): Double = (1L shl z).toDouble()

    /** Fractional standard-Web-Mercator tile coordinates. */
    fun tilePoint(lat: Double, lon: Double, z: Int = ZOOM): TilePoint {
        val n = tiles(z)
        // Web Mercator is only square up to ±85.0511°. Beyond that, and at the poles, tan and
        // 1/cos blow up, so latitude is clamped first.
        val φ = Math.toRadians(lat.coerceIn(-85.05112877980659, 85.05112877980659))
        val x = (lon + 180.0) / 360.0 * n
        // y grows southward, from 0 at the north edge to n at the south edge.
        val y = (1.0 - ln(tan(φ) + 1.0 / cos(φ)) / PI) / 2.0 * n
        return TilePoint(z, x, y)
    }

    fun latLon(p: TilePoint): Pair<Double, Double> {
        val n = tiles(p.z)
        val lon = p.x / n * 360.0 - 180.0
        val φ = atan(sinh(PI * (1.0 - 2.0 * p.y / n)))
        return Pair(Math.toDegrees(φ), lon)
    }

    /** The tile a point falls in. */
    fun tileOf(p: TilePoint): Tile = Tile(p.z, floor(p.x).toInt(), floor(p.y).toInt())

    /** Pixel position of a point inside its tile (0..TILE_PX). */
    fun pixelInTile(p: TilePoint): Pair<Double, Double> =
        Pair((p.x - floor(p.x)) * TILE_PX, (p.y - floor(p.y)) * TILE_PX)

    /** Ground metres per tile pixel at a latitude. */
    fun metresPerPixel(lat: Double, z: Int = ZOOM): Double =
        cos(Math.toRadians(lat)) * 40_075_016.68557849 / (TILE_PX * tiles(z))

    /** Tiles needed to cover radiusM around the fix, least-distant from the fix first. */
    fun tilesAround(lat: Double, lon: Double, radiusM: Double = 150.0, z: Int = ZOOM): List<Tile> {
        val p = tilePoint(lat, lon, z)
        // Radius in tile units. At latitude 46.8 and z 18, one pixel is about 0.409 m and a tile
        // about 104.7 m, so 150 m is about 1.43 tiles.
        val radiusTiles = radiusM / (metresPerPixel(lat, z) * TILE_PX)
        // Indices are clamped to 0..2^z-1 so no tile off the world edge is requested.
        val span = (1L shl z) - 1
        val xStart = floor(p.x - radiusTiles).toLong().coerceAtLeast(0L)
        val xEnd = floor(p.x + radiusTiles).toLong().coerceAtMost(span)
        val yStart = floor(p.y - radiusTiles).toLong().coerceAtLeast(0L)
        val yEnd = floor(p.y + radiusTiles).toLong().coerceAtMost(span)

        // Keep the request circularly bounded: a tile is taken only if its
        // nearest point lies within the radius.
        fun axisDistance(index: Long, coordinate: Double): Double =
            maxOf(maxOf(index - coordinate, 0.0), coordinate - (index + 1))

        val near = buildList {
            for (x in xStart..xEnd) {
                for (y in yStart..yEnd) {
                    val distance = hypot(axisDistance(x, p.x), axisDistance(y, p.y))
                    if (distance <= radiusTiles) {
                        add(distance to Tile(z, x.toInt(), y.toInt()))
                    }
                }
            }
        }
        // y and then x break distance ties so the order is stable.
        return near.sortedWith(compareBy({ it.first }, { it.second.y }, { it.second.x }))
            .map { it.second }
    }

    /** System property that points the tiles elsewhere: a URL template with {z}, {x} and {y}. */
    const val URL_PROPERTY = "elmera.tiles.url"

    fun url(t: Tile): String =
        (System.getProperty(URL_PROPERTY) ?: URL_TEMPLATE).replace("{z}", t.z.toString())
            .replace("{x}", t.x.toString())
            .replace("{y}", t.y.toString())

    /** Canvas pixels per tile pixel when VIEW_M spans canvasPx. */
    fun canvasScale(canvasPx: Double, lat: Double, z: Int = ZOOM): Double =
        canvasPx * metresPerPixel(lat, z) / VIEW_M

    /** Where a tile sits in canvas pixels, relative to the point p. */
    fun placement(t: Tile, p: TilePoint, scale: Double): DoubleArray {
        val s = TILE_PX * scale
        // Left, top, right and bottom edges in canvas pixels, with p at the origin.
        return doubleArrayOf((t.x - p.x) * s, (t.y - p.y) * s, (t.x + 1 - p.x) * s, (t.y + 1 - p.y) * s)
    }

    /** Un-rotates a screen drag into the unrotated tile plane. */
    fun screenDragToMapOffset(dx: Double, dy: Double, rotationDeg: Double): Pair<Double, Double> {
        // Negated angle undoes the view's rotation.
        val a = Math.toRadians(-rotationDeg)
        val c = cos(a)
        val s = sin(a)
        return Pair(dx * c - dy * s, dx * s + dy * c)
    }

    /** Lat/lon of the place shown at offsetPx from the fix. */
    fun offsetToLatLon(
        fix: Pair<Double, Double>,
        offsetPx: Pair<Double, Double>,
        zoom: Int,
        scale: Double,
    ): Pair<Double, Double> {
        val p = tilePoint(fix.first, fix.second, zoom)
        val s = TILE_PX * scale
        return latLon(
            TilePoint(
                zoom,
                p.x - offsetPx.first / s,
                p.y - offsetPx.second / s,
            ),
        )
    }

    fun latLonToOffset(
        fix: Pair<Double, Double>,
        place: Pair<Double, Double>,
        zoom: Int,
        scale: Double,
    ): Pair<Double, Double> {
        val f = tilePoint(fix.first, fix.second, zoom)
        val p = tilePoint(place.first, place.second, zoom)
        val s = TILE_PX * scale
        return Pair((f.x - p.x) * s, (f.y - p.y) * s)
    }

    /** How far the marker sits from the fix, in metres. */
    fun offsetMetres(offsetPx: Pair<Double, Double>, lat: Double, scale: Double, zoom: Int = ZOOM): Double {
        val px = hypot(offsetPx.first, offsetPx.second)
        return px / scale * metresPerPixel(lat, zoom)
    }

    /** Clamp a marker offset to at most maxM metres from the fix. */
    fun clampOffset(
        offsetPx: Pair<Double, Double>,
        lat: Double,
        scale: Double,
        zoom: Int = ZOOM,
        maxM: Double = MAX_DRAG_M,
    ): Pair<Double, Double> {
        val metres = offsetMetres(offsetPx, lat, scale, zoom)
        // A zero or in-range offset is returned as is, so k never divides by zero; scaling keeps
        // the direction.
        if (metres <= maxM) return offsetPx
        val k = maxM / metres
        return Pair(offsetPx.first * k, offsetPx.second * k)
    }

    /**
     * Tiles beyond the cache bound to evict, most-distant-from-the-centre
     * first.
     */
    fun evict(have: Collection<Tile>, centre: TilePoint, max: Int = CACHE_MAX): List<Tile> {
        if (have.size <= max) return emptyList()
        return have.sortedByDescending {
            // Distance is taken from the tile's centre, hence +0.5.
            hypot(it.x + 0.5 - centre.x, it.y + 0.5 - centre.y)
        }.take(have.size - max)
    }
}
