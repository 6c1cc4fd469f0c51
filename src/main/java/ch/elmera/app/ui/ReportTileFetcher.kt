package ch.elmera.app.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.util.Collections

/**
 * Liest eine Basemap-Kachel blockierend mit begrenzter Grösse und dekodiert sie.
 * Es gibt KEINEN Cache: pro Aufruf wird genau eine Kachel gelesen, Wiederholung
 * entscheidet der Aufrufer.
 *
 * [close] bricht laufende Downloads ab.
 */
internal class ReportTileFetcher {
    @Volatile
    private var closed = false

    /**
     * Liefert `null` bei Abbruch, Netzwerkfehler, Antwort ungleich 200, zu grosser
     * oder nicht dekodierbarer Kachel.
     */
    fun fetch(tile: ReportMapTiles.Tile): ImageBitmap? {
        val loaded = fetchPng(tile) ?: return null
        if (closed) return null // Abbruch nach dem Lesen, vor dem Dekodieren
        return BitmapFactory.decodeByteArray(loaded, 0, loaded.size)?.asImageBitmap()
    }

    /** The tile's encoded bytes (the server sends JPEG); null like [fetch]. */
    fun fetchPng(tile: ReportMapTiles.Tile): ByteArray? {
        if (closed) return null
        return try {
            val connection = URI(ReportMapTiles.url(tile)).toURL()
                .openConnection() as HttpURLConnection
            // Registered before the request is sent, so close() can disconnect it; the check below
            // covers a close() that ran before this registration.
            open += connection
            try {
                if (closed) return null // Abbruch vor dem Senden
                connection.requestMethod = "GET"
                // Redirects are not followed; a 3xx reply fails the 200 check and yields null.
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                connection.connectTimeout = 5_000
                connection.readTimeout = 5_000
                connection.setRequestProperty("User-Agent", "ElmeRa")
                connection.setRequestProperty("Accept", "image/jpeg")
                // responseCode blocks until the reply arrives; a disconnect from close() makes it
                // throw, and the catch returns null.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
                connection.inputStream.use { readCapped(it) }
            } catch (_: Exception) {
                null // offline / Timeout / kaputte Antwort
            } finally {
                // Removed in finally, so the set holds only connections whose fetch is still
                // running.
                open -= connection
                connection.disconnect()
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Bricht laufende Downloads ab: ein blockierter Lesevorgang endet mit einer
     * Exception, [fetch] liefert `null`.
     */
    fun close() {
        closed = true
        // A synchronized set must be locked while iterating. The copy lets disconnect run outside
        // the lock, so fetch can still remove its connection meanwhile.
        for (connection in synchronized(open) { open.toList() }) {
            try {
                connection.disconnect()
            } catch (_: Exception) {
            }
        }
    }

    /** Aktuell offene Verbindungen – ein-/ausgehängt von [fetch]. */
    private val open = Collections.synchronizedSet(mutableSetOf<HttpURLConnection>())

    /**
     * Liest höchstens 512 KiB: liegt die Antwort über der Grenze, endet der
     * Lesevorgang dort und die Kachel entfällt.
     */
    private fun readCapped(input: InputStream): ByteArray? {
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(8_192)
        var total = 0
        while (true) {
            val read = input.read(chunk)
            if (read < 0) return buffer.toByteArray()
            // Checked before writing, so the buffer never exceeds 524,288 bytes. For example,
            // 520,000 + 8,192 = 528,192 gives null; exactly 512 KiB is accepted.
            if (total + read > 524_288) return null
            buffer.write(chunk, 0, read)
            total += read
        }
    }
}
