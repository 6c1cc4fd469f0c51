package ch.elmera.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.Log
import androidx.compose.ui.graphics.asImageBitmap
import ch.elmera.app.edition.EditionReportVideo
import java.io.File

/**
 * Kurzvideo einer Meldung: mit der Kamera-App aufgenommen, die App übernimmt danach
 * nur das fertige, kurze Ergebnis.
 *
 * Einschalter: [enabled].
 */
object ReportVideos {

    /** Schalter für die Videofunktion. */
    val enabled: Boolean
        get() = false

    /** Aufnahmequalität für die Kamera-App. */
    const val VIDEO_QUALITY: Int = 1

    /** Gewünschte Aufnahmedauer in Sekunden. */
    const val DURATION_LIMIT_S: Int = 10

    /**
     * Used for Verdict.TOO_LONG, which covers both oversized files and long clips.
     */
    const val TOO_LONG = "Video zu lang – bitte höchstens $DURATION_LIMIT_S s"

    const val BUTTON = "Kurzes Video vom Fahrzeug (optional)"
    const val BUTTON_AGAIN = "Neues Video"
    const val BUTTON_SHORT = "Video"
    const val REMOVE = "Video entfernen"
    const val DESCRIPTION = "Video der Meldung"
    const val FAILED = "Video konnte nicht gespeichert werden"
    const val NO_CAMERA = "Keine Kamera-App gefunden"

    const val MUTED = "Ton aus, solange eine Messung läuft"

    const val CLOSE = "Schliessen"

    const val DELETE = "Video löschen"

    const val SAVING = "Video wird gespeichert …"

    /** Grösste zulässige Videodatei. */
    const val MAX_BYTES: Long = 60 * 1024 * 1024

    /** Grösste zulässige Videolänge. */
    const val MAX_DURATION_MS: Long = 30_000L

    const val PAUSE = "Video anhalten"
    const val PLAY = "Video abspielen"

    // MediaCodec-Flag für Keyframes
    private const val BUFFER_FLAG_KEY_FRAME = 1

    // MediaExtractor-Flag für Sync-Samples
    private const val SAMPLE_FLAG_SYNC = 1

    /** Mindestgrösse des Puffers für ein Sample. */
    const val MIN_SAMPLE_BUFFER = 2 * 1024 * 1024
    private const val TAG = "ReportVideos"

    // --- Prüfung ----------------------------------------------------------

    /** Prüft Grösse und Länge eines aufgenommenen Clips. */
    fun verdict(bytes: Long, durationMs: Long?): Verdict = when {
        // Order matters: empty comes first, and an oversized file also counts as TOO_LONG. With an
        // unknown duration, only the size decides.
        bytes <= 0L -> Verdict.EMPTY
        bytes > MAX_BYTES -> Verdict.TOO_LONG
        durationMs != null && durationMs > MAX_DURATION_MS -> Verdict.TOO_LONG
        else -> Verdict.OK
    }

    /** `0:09` / `0:10` – klar angezeigte Dauer in der Erfassung/im Report. */
    fun durationText(ms: Long): String {
        // Rounds to the nearest second: 9,499 ms → "0:09", 9,500 ms → "0:10", 65,000 ms → "1:05".
        // Negative values show "0:00".
        val seconds = (ms.coerceAtLeast(0) + 500) / 1000
        return "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"
    }

    /**
     * Spuren, die das Bereinigen mitnehmen darf: die erste Video- und, falls vorhanden,
     * die erste Audiospur; `null` ohne Videospur.
     */
    fun tracksToCopy(mimes: List<String?>): List<Int>? {
        // Indices into mimes, video first regardless of position. For example, [audio, video] →
        // [1, 0]. Null entries never match.
        val video = mimes.indexOfFirst { it?.startsWith("video/") == true }.takeIf { it >= 0 } ?: return null
        val audio = mimes.indexOfFirst { it?.startsWith("audio/") == true }.takeIf { it >= 0 }
        return listOfNotNull(video, audio)
    }

    // Nur Vielfache von 90° sind als Orientierung gültig, sonst 0.
    fun orientationHint(rotation: Int?): Int =
        Math.floorMod(rotation ?: 0, 360).let { if (it % 90 == 0) it else 0 }

    /** Puffergrösse für Samples, mindestens [MIN_SAMPLE_BUFFER]. */
    fun sampleBufferBytes(largestMaxInput: Int): Int = maxOf(largestMaxInput, MIN_SAMPLE_BUFFER)

    /** Übersetzt Extractor-Sample-Flags in Codec-Buffer-Flags. */
    fun bufferFlags(sampleFlags: Int): Int =
        if (sampleFlags and SAMPLE_FLAG_SYNC == 0) 0 else BUFFER_FLAG_KEY_FRAME

    // ===== Ergebnis der Prüfung ===============================================

    enum class Verdict {
        OK,

        /** Der Clip ist leer: kein Video einhängen. */
        EMPTY,

        /** Datei oder Länge überschreitet die Grenze. */
        TOO_LONG
    }

    // ===== Dateien ============================================================

    /** Räumt alte Kameradateien weg und liefert eine neue Zieldatei für die Kamera-App. */
    internal fun newCameraFile(context: Context): File {
        // Empties the directory on every call, so only the newest target remains. If the directory
        // is missing, listFiles returns null and nothing is deleted.
        File(context.cacheDir, "camera").listFiles()?.forEach { it.delete() }
        return File(File(context.cacheDir, "camera").apply { mkdirs() }, "camera-${System.currentTimeMillis()}.mp4")
    }

    /** Neue Datei für das bereinigte Video im Entwurf. */
    internal fun newDraftFile(context: Context): File =
        File(File(context.cacheDir, "report-draft").apply { mkdirs() }, "draft-${System.currentTimeMillis()}.mp4")

    /**
     * Exact, case-sensitive extension check: "clip.MP4" is not accepted.
     */
    fun isVideoFile(file: File): Boolean = file.extension == "mp4"

    /** Länge des Clips in Millisekunden; `null`, wenn nicht lesbar. */
    fun durationMs(file: File): Long? = withRetriever(file) {
        it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
    }

    /**
     * Prüft die Rohaufnahme und übernimmt sie bereinigt in den Entwurf; die Rohdatei
     * wird in jedem Fall gelöscht.
     */
    fun prepare(context: Context, raw: File): ReportMediaResult = try {
        // A clip whose duration cannot be read passes as long as its size is within the limit.
        when (verdict(raw.length(), durationMs(raw))) {
            Verdict.EMPTY -> ReportMediaResult.Note(FAILED)
            Verdict.TOO_LONG -> ReportMediaResult.Note(TOO_LONG)
            Verdict.OK -> {
                val draft = newDraftFile(context)
                // If strip throws, the exception reaches the caller; the raw file is still deleted
                // by finally.
                if (EditionReportVideo.strip(raw, draft)) {
                    ReportMediaResult.Draft(draft)
                } else {
                    // Halbfertige Datei nicht liegen lassen.
                    draft.delete()
                    ReportMediaResult.Note(FAILED)
                }
            }
        }
    } finally {
        // Runs on every path, including exceptions, so the raw recording never stays in the cache.
        raw.delete()
    }

    /** Erstes Bild (auf [px] an der kurzen Seite verkleinert) und Länge des Clips. */
    fun thumbnail(file: File, px: Int): ReportVideoThumb? = withRetriever(file) { r ->
        ReportVideoThumb(
            durationMs = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull(),
            frame = r.getFrameAtTime(0)?.let { scaled(it, px) }?.asImageBitmap()
        )
    }

    private fun scaled(b: Bitmap, px: Int): Bitmap {
        val short = minOf(b.width, b.height)
        // Never upscales; px <= 0 also returns the original. For example, 1920×1080 at px 270 →
        // ratio 0.25 → 480×270.
        if (px <= 0 || short <= px) return b
        val ratio = px.toDouble() / short.toDouble()
        return Bitmap.createScaledBitmap(
            b, (b.width * ratio).toInt().coerceAtLeast(1), (b.height * ratio).toInt().coerceAtLeast(1), true
        ).also { if (it !== b) b.recycle() }
    }

    /** Führt [block] mit einem Retriever für [file] aus; bei Fehlern `null`. */
    private fun <T> withRetriever(file: File, block: (MediaMetadataRetriever) -> T?): T? {
        val r = MediaMetadataRetriever()
        return try {
            r.setDataSource(file.path)
            block(r)
        } catch (e: Exception) {
            Log.w(TAG, "video not read: ${e.javaClass.simpleName}")
            null
        } catch (_: OutOfMemoryError) {
            null
        } finally {
            try {
                // Released even when setDataSource failed; errors during release are ignored.
                r.release()
            } catch (_: Exception) {
            }
        }
    }
}
