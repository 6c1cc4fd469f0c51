package ch.elmera.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.Log
import androidx.compose.ui.graphics.asImageBitmap
import ch.elmera.app.edition.EditionReportVideo
import java.io.File
import android.content.ActivityNotFoundException
import android.widget.VideoView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
        File(context.cacheDir, ReportPhotos.CAMERA_DIR).listFiles()?.forEach { it.delete() }
        return File(File(context.cacheDir, ReportPhotos.CAMERA_DIR).apply { mkdirs() }, "camera-${System.currentTimeMillis()}.mp4")
    }

    /** Neue Datei für das bereinigte Video im Entwurf. */
    internal fun newDraftFile(context: Context): File =
        File(File(context.cacheDir, ReportPhotos.DRAFT_DIR).apply { mkdirs() }, "draft-${System.currentTimeMillis()}.mp4")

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

// The video side of the report media: capturing a short camera clip, showing a thumbnail
// for it, and playing it back.

/**
 * Returns an action that records a short report video into a file of our own. [onResult]
 * gets the prepared clip, a note while it is being prepared or when no camera app exists,
 * or [ReportMediaResult.Cancelled] when nothing was recorded; the unused file is then deleted.
 */
@Composable
fun rememberReportVideoCamera(onResult: (ReportMediaResult) -> Unit): () -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The target path is kept in saveable state as a string, so it survives the activity being
    // recreated while the camera app is in front.
    val pendingPath = rememberSaveable { mutableStateOf<String?>(null) }

    // This also runs on a result that arrives after recreation. The file is then found through the
    // saved path, not through a local value.
    val launcher = rememberLauncherForActivityResult(CaptureShortVideo()) { saved ->
        val file = pendingPath.value?.let(::File)
        // The path is cleared before anything else, so a later result never reuses this file.
        pendingPath.value = null
        // With no stored path there is nothing to keep. A file that was not saved is deleted,
        // because the camera may have left it empty or partial.
        if (file == null || !saved) {
            file?.delete()
            onResult(ReportMediaResult.Cancelled)
            return@rememberLauncherForActivityResult
        }
        // Preparing the clip takes a moment, so a note is shown first.
        onResult(ReportMediaResult.Note(ReportVideos.SAVING))
        // The scope is tied to this composition. If the composition leaves before preparing ends,
        // the work is cancelled and the prepared result is never delivered.
        scope.launch {
            // Preparing runs on the IO dispatcher. Its result reaches onResult back on the scope's
            // own dispatcher.
            onResult(withContext(Dispatchers.IO) { ReportVideos.prepare(context, file) })
        }
    }

    return {
        // The path is stored before launching. The result callback depends on it being set.
        val target = ReportVideos.newCameraFile(context)
        pendingPath.value = target.path
        try {
            launcher.launch(ReportPhotos.uriFor(context, target))
        } catch (_: ActivityNotFoundException) {
            pendingPath.value = null
            target.delete()
            onResult(ReportMediaResult.Note(ReportVideos.NO_CAMERA))
        }
    }
}

/**
 * A report-media tile: an image for photos (delegating to [ReportPhotoThumbnail]), a video
 * frame with a play badge and the duration for videos. When [preview] is given it is shown
 * instead of loading a thumbnail from the file.
 */
@Composable
fun ReportMediaThumbnail(
    file: File,
    size: Dp,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    preview: ReportVideoThumb? = null,
) {
    if (!ReportVideos.isVideoFile(file)) {
        ReportPhotoThumbnail(file, size, modifier, onClick)
        return
    }
    // The thumbnail is decoded at the tile's pixel size, for example 80 dp at density 2 gives 160
    // px.
    val sizePx = with(LocalDensity.current) { size.roundToPx() }
    // This restarts whenever the preview, path or pixel size changes. It starts from the given
    // preview, so a loaded frame is used only when no preview was passed.
    val thumb by produceState(preview, file.path, sizePx) {
        if (preview == null) {
            value = withContext(Dispatchers.IO) { ReportVideos.thumbnail(file, sizePx) }
        }
    }
    ReportVideoThumbnailContent(thumb, size, modifier, onClick)
}

/**
 * The pure rendering half of [ReportMediaThumbnail]: the frame (or a plain background while
 * there is none), the play badge and the duration label.
 */
@Composable
fun ReportVideoThumbnailContent(
    preview: ReportVideoThumb?,
    size: Dp,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    // This is null when there is no preview or no duration. The badge then stays centred and no
    // label is drawn.
    val lengthText = preview?.durationMs?.let(ReportVideos::durationText)
    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF30343A))
            .then(
                if (onClick != null) {
                    // The tile is clickable only when onClick is given, so without it the tile
                    // does not act as a button.
                    Modifier.clickable(onClickLabel = ReportVideos.PLAY, role = Role.Button, onClick = onClick)
                } else {
                    Modifier
                },
            )
            .semantics {
                contentDescription = if (lengthText != null) "${ReportVideos.DESCRIPTION}, $lengthText" else ReportVideos.DESCRIPTION
            },
    ) {
        preview?.frame?.let { frame ->
            Image(
                bitmap = frame,
                contentDescription = null,
                modifier = Modifier.size(size),
                contentScale = ContentScale.Crop,
            )
        }
        // The badge sits above center when there is a duration below it.
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .offset(y = if (lengthText != null) -size * 0.12f else 0.dp)
                .size(size * 0.46f)
                .background(Color.Black.copy(alpha = 0.55f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // At an 80 dp tile, the badge is 36.8 dp wide, holding a 27.2 dp icon. With a duration
            // shown, the badge is raised by 9.6 dp.
            Icon(
                imageVector = Icons.Default.PlayArrow,
                contentDescription = null,
                modifier = Modifier.size(size * 0.34f),
                tint = Color.White,
            )
        }
        lengthText?.let {
            Text(
                text = it,
                color = Color.White,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(topStart = 4.dp))
                    .padding(horizontal = 3.dp),
            )
        }
    }
}

/**
 * The full-screen video viewer. Tapping the video plays or pauses; the sound is off while
 * [muted] holds.
 */
@Composable
fun ReportVideoViewer(
    file: File,
    muted: Boolean,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Not using the platform default width lets the viewer fill the whole screen.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        ReportVideoViewerContent(
            note = if (muted) ReportVideos.MUTED else null,
            onDelete = onDelete,
            onDismiss = onDismiss,
            player = { ReportVideoPlayer(file, muted) },
        )
    }
}

/**
 * The chrome of the viewer — black surface, player, optional note, delete and close — with
 * the player injected.
 */
@Composable
fun ReportVideoViewerContent(
    note: String?,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
    player: @Composable BoxScope.() -> Unit,
) {
    Surface(modifier = Modifier.fillMaxSize(), color = Color.Black, contentColor = Color.White) {
        Column(modifier = Modifier.fillMaxSize().padding(8.dp)) {
            // The player box takes all the height left after the note and the button row.
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                player()
            }
            note?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                )
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                TextButton(onClick = onDelete, colors = ButtonDefaults.textButtonColors(contentColor = Color.White)) {
                    Text("Löschen")
                }
                TextButton(onClick = onDismiss, colors = ButtonDefaults.textButtonColors(contentColor = Color.White)) {
                    Text(ReportVideos.CLOSE)
                }
            }
        }
    }
}

@Composable
fun BoxScope.ReportVideoPlayer(file: File, muted: Boolean) {
    // This starts as true because the prepared listener starts playback by itself.
    val isPlaying = remember { mutableStateOf(true) }
    val view = remember { mutableStateOf<VideoView?>(null) }
    // Playback is stopped when the player leaves composition or the path changes.
    DisposableEffect(file.path) {
        onDispose { view.value?.stopPlayback() }
    }
    AndroidView(
        modifier = Modifier.align(Alignment.Center),
        factory = { context ->
            VideoView(context).apply {
                // Volume is set on the prepared player before it starts, so a muted clip never
                // sounds.
                setOnPreparedListener { player ->
                    if (muted) player.setVolume(0f, 0f)
                    start()
                }
                setOnCompletionListener { isPlaying.value = false }
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own.
                setOnErrorListener { _, _, _ -> isPlaying.value = false; true }
                setVideoPath(file.path)
                // The view is kept so the tap layer and the dispose step can reach it.
                view.value = this
            }
        },
    )
    // The transparent tap layer for play/pause sits above the video surface.
    Box(
        modifier = Modifier
            .matchParentSize()
            .clickable(
                onClickLabel = if (isPlaying.value) ReportVideos.PAUSE else ReportVideos.PLAY,
                role = Role.Button,
            ) {
                // A tap that comes before the view exists does nothing.
                val player = view.value ?: return@clickable
                // This asks the view itself, because completion or an error can end playback
                // without a tap.
                if (player.isPlaying) {
                    player.pause()
                    isPlaying.value = false
                } else {
                    player.start()
                    isPlaying.value = true
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        if (!isPlaying.value) {
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .background(Color.Black.copy(alpha = 0.55f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Default.PlayArrow,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    tint = Color.White,
                )
            }
        }
    }
}
