/*
 * STAND-IN, not the real thing: a map-tile server for runs and tests on this machine. For any
 * /{z}/{x}/{y}.jpeg it answers one small solid grey JPEG, so the report's direction disc shows
 * tiles without the real tile service. Plain JDK HTTP server.
 *
 * Start: see the README ("Stand-ins"); the app reaches it with
 * -Delmera.tiles.url=http://127.0.0.1:PORT/{z}/{x}/{y}.jpeg
 */
package ch.elmera.stubs

import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO

class TileStandIn(port: Int = 0) {
    private val tile: ByteArray = ByteArrayOutputStream().also { out ->
        val image = BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(0xB0, 0xB0, 0xB0); fillRect(0, 0, SIZE, SIZE); dispose() }
        ImageIO.write(image, "jpeg", out)
    }.toByteArray()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port

    /** Tiles served so far. */
    @Volatile
    var served = 0
        private set

    init {
        server.createContext("/") { ex ->
            ex.use {
                if (Regex("""/\d+/\d+/\d+\.jpe?g""").matches(it.requestURI.path)) {
                    served++
                    it.responseHeaders.add("Content-Type", "image/jpeg")
                    it.sendResponseHeaders(200, tile.size.toLong())
                    it.responseBody.write(tile)
                } else {
                    it.sendResponseHeaders(404, -1)
                }
            }
        }
    }

    fun start(): TileStandIn = apply { server.start() }

    fun stop() = server.stop(0)

    private companion object {
        const val SIZE = 256
    }
}

/** Runs the tile stand-in on the port given as the first argument (default 8081) until stopped. */
fun main(args: Array<String>) {
    val s = TileStandIn(args.firstOrNull()?.toInt() ?: 8081).start()
    println("Tile stand-in listening on http://127.0.0.1:${s.port}/{z}/{x}/{y}.jpeg")
}
