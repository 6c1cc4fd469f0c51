package ch.elmera.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Log
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.content.FileProvider
import ch.elmera.app.upload.PendingReport
import ch.elmera.app.upload.ReportQueue
import ch.elmera.app.upload.ReportStore
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import android.content.ActivityNotFoundException
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The media taken with a report: a plain `<epochMs>.jpg` (or `<epochMs>-<n>.jpg`
 * on collisions) in the app-private `reports/` directory.
 *
 * Creating and deleting media must not race with sweeping: a photo can exist
 * before its report is committed to the queue, so an unlucky interleaving lets
 * the sweep see a photo no report claims and delete a fresh photo. Every
 * `dir` mutation that matters happens under [lock] instead.
 *
 * [sweep] keeps only the names the queue snapshot still references.
 *
 * Video reports come through here as pending media, too: `dir` then holds plain
 * `.mp4` files.
 *
 * [clearLeftovers] drops intermediate capture/draft files and older plate
 * crops from the cache.
 */
object ReportPhotos {
    /**
     * Lives under filesDir, not cacheDir, so the system never clears queued media behind the
     * queue's back.
     */
    const val DIR = "reports"

    /** Intermediate capture targets and stored drafts — safe to delete whenever you like. */
    const val CAMERA_DIR = "camera"
    const val DRAFT_DIR = "report-draft"
    private const val OLD_PLATE_DIR = "plate"

    private const val TAG = "ReportPhotos"

    const val MAX_SIDE = 1600
    const val JPEG_QUALITY = 85

    /**
     * Up to 19 digits covers any non-negative Long epochMs, and the 1–3 digit suffix matches the
     * cap of 999 in keep. No slash can match, so a stored name always stays inside dir.
     */
    private val NAME = Regex("""^\d{1,19}(-\d{1,3})?\.(jpg|mp4)$""")

    /**
     * Any code that changes dir or the queue's media links must hold this lock; otherwise a sweep
     * can delete media whose report is not yet queued.
     */
    val lock: Any = Any()

    fun isName(name: String?): Boolean = name != null && NAME.matches(name)

    /** The media kind of a stored name; null for unknown names. */
    fun kind(name: String?): String? = when {
        name == null || !NAME.matches(name) -> null
        name.endsWith(".mp4") -> KIND_VIDEO
        else -> KIND_PHOTO
    }

    fun isVideo(name: String?): Boolean = kind(name) == KIND_VIDEO

    fun dir(context: Context): File = File(context.filesDir, DIR)

    fun file(context: Context, name: String?): File? =
        if (isName(name)) File(dir(context), name!!) else null

    /** Deletes leftover camera, draft and old plate files from the cache. */
    fun clearLeftovers(context: Context) {
        listOf(CAMERA_DIR, DRAFT_DIR, OLD_PLATE_DIR).forEach { name ->
            File(context.cacheDir, name).listFiles()?.forEach { it.delete() }
        }
    }

    /** A fresh capture target; earlier capture files are deleted first. */
    internal fun newCameraFile(context: Context): File {
        // Only one capture file is ever left in the cache, so abandoned captures do not pile up.
        File(context.cacheDir, CAMERA_DIR).listFiles()?.forEach { it.delete() }
        return File(File(context.cacheDir, CAMERA_DIR).apply { mkdirs() }, "camera-${System.currentTimeMillis()}.jpg")
    }

    internal fun newDraftFile(context: Context): File =
        File(File(context.cacheDir, DRAFT_DIR).apply { mkdirs() }, "draft-${System.currentTimeMillis()}.jpg")

    /** A camera app needs a URI it may write to — never a file path. */
    internal fun uriFor(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)

    /**
     * The biggest power-of-two subsample that still decodes to at least [maxSide].
     * Decoding a big photo at full size first would spend a lot of memory only
     * to throw almost all of it away.
     */
    fun sampleSize(width: Int, height: Int, maxSide: Int = MAX_SIDE): Int {
        var sample = 1
        // Example: 4000x3000 with 1600 gives sample 2 (2000x1500), because 4000/4 = 1000 falls
        // below 1600.
        while (Math.max(width, height) / (sample * 2) >= maxSide) sample *= 2
        return sample
    }

    /** The size a photo of this size is scaled down to — without ever enlarging. */
    fun scaledSize(width: Int, height: Int, maxSide: Int = MAX_SIDE): Pair<Int, Int> {
        val longest = Math.max(width, height)
        // Example: 2000x1500 scales by 0.8 to 1600x1200.
        if (longest <= maxSide) return width to height
        val scale = maxSide.toDouble() / longest
        // The floor of 1 keeps very thin images from rounding a side to 0; for example, 10000x1
        // becomes 1600x1, not 1600x0.
        return Math.max(1, Math.round(width * scale).toInt()) to
            Math.max(1, Math.round(height * scale).toInt())
    }

    /**
     * Re-encodes [src] to a small JPEG at [dst] and reports whether that worked.
     *
     * Every non-true path below deletes whatever partial file it left at [dst].
     *
     * Decoding uses `inSampleSize` and EXIF honoured, so a rotated camera photo is
     * kept upright even when the re-encode drops the EXIF.
     */
    fun downscale(src: File, dst: File): Boolean = try {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode allocates no pixels and leaves outWidth/outHeight at -1 when the
        // file is not an image.
        BitmapFactory.decodeFile(src.path, bounds)
        val width = bounds.outWidth
        val height = bounds.outHeight
        if (width <= 0 || height <= 0) {
            false
        } else {
            val options = BitmapFactory.Options().apply { inSampleSize = sampleSize(width, height) }
            val decoded = BitmapFactory.decodeFile(src.path, options)
            if (decoded == null) {
                false
            } else {
                val (targetWidth, targetHeight) = scaledSize(decoded.width, decoded.height)
                // Missing or unreadable EXIF is treated as upright rather than failing the
                // re-encode.
                val degrees = try {
                    rotationDegrees(ExifInterface(src.path).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL))
                } catch (e: Exception) {
                    0
                }
                // No scaling and no rotation means the decoded bitmap is written as it is.
                val rotated = if (targetWidth == decoded.width && targetHeight == decoded.height && degrees == 0) {
                    decoded
                } else {
                    val matrix = Matrix().apply {
                        // The target size is in unrotated orientation, so scaling must come before
                        // the rotation.
                        postScale(
                            targetWidth.toFloat() / decoded.width.toFloat(),
                            targetHeight.toFloat() / decoded.height.toFloat(),
                        )
                        if (degrees != 0) postRotate(degrees.toFloat())
                    }
                    Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true).also {
                        // createBitmap may return the same object; recycling it then would break
                        // the compress below.
                        if (it !== decoded) decoded.recycle()
                    }
                }
                dst.parentFile?.mkdirs()
                val saved = FileOutputStream(dst).use {
                    rotated.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it)
                }
                rotated.recycle()
                if (!saved) dst.delete()
                saved
            }
        }
    } catch (e: Exception) {
        Log.w(TAG, "photo not re-encoded: ${e.javaClass.simpleName}")
        dst.delete()
        false
    } catch (e: OutOfMemoryError) {
        Log.w(TAG, "photo too large")
        dst.delete()
        false
    }

    /**
     * Moves [draft] into the stable queue directory under [epochMs] and returns its
     * name — or null when there is no usable draft or it could not be moved.
     *
     * Only `.jpg` and `.mp4` drafts are kept. If the rename fails, the draft is
     * copied and then deleted.
     */
    fun keep(dir: File, draft: File, epochMs: Long): String? {
        if (!draft.isFile) return null
        // The extension is lowercased, so "IMG.JPG" is stored as ".jpg"; any other type returns
        // null and the draft stays where it is.
        val extension = draft.extension.lowercase(Locale.ROOT).takeIf { it == "jpg" || it == "mp4" } ?: return null
        dir.mkdirs()
        var name = "$epochMs.$extension"
        var suffix = 0
        // This gives at most 1000 names per epochMs: the plain one plus -1 through -999.
        while (File(dir, name).exists() && suffix < 999) {
            suffix++
            name = "$epochMs-$suffix.$extension"
        }
        val destination = File(dir, name)
        // Collision budget exhausted: never replace a queued file, drop the media instead.
        if (destination.exists()) return null
        if (draft.renameTo(destination)) return name
        return try {
            // copyTo does not overwrite, so it throws rather than clobber a file that appeared
            // meanwhile.
            draft.copyTo(destination)
            draft.delete()
            name
        } catch (e: Exception) {
            destination.delete()  // discard any partial copy it may have left
            null
        }
    }

    /** Deletes every photo not in [keep]; returns how many were deleted. */
    fun sweep(dir: File, keep: Set<String>): Int =
        dir.listFiles()?.count { !keep.contains(it.name) && it.delete() } ?: 0

    /**
     * Queues [report] and takes custody of its photo as one atomic step, and
     * returns what was actually queued.
     *
     * Both happen under [lock], so a concurrent sweep never sees the moved
     * file without its report in the queue.
     */
    fun queue(
        context: Context,
        store: ReportStore,
        report: PendingReport,
        draft: File?,
    ): PendingReport = synchronized(lock) {
        // The report is queued even when there is no draft or keep fails; its photo is then null.
        val name = draft?.let { keep(dir(context), it, report.epochMs) }
        report.copy(media = name).also { ReportQueue.add(store, it) }
    }

    /**
     * Deletes every stored file the queue no longer references.
     *
     * The keep-set is read *inside* the lock, so no other `dir` mutation can
     * slip in between reading it and deleting.
     */
    fun sweep(context: Context, store: ReportStore): Int = synchronized(lock) {
        sweep(dir(context), ReportQueue.media(store.state.value))
    }

    /**
     * Deletes a sent report's photo — under [lock], and only the row's own photo.
     *
     * The media link is dropped from the store first, then the file is deleted,
     * both inside [lock] so a sweep never runs between the two steps.
     */
    fun deleteSentMedia(context: Context, store: ReportStore, epochMs: Long, name: String) {
        synchronized(lock) {
            // The link is removed first, so the row never points at a file that is already gone.
            ReportQueue.dropSentMedia(store, epochMs, name)
            file(context, name)?.delete()
        }
    }

    /**
     * A downscaled preview, or null if [file] cannot be read. The photo is shown
     * at a thumbnail's size, so decoding it at full resolution would only burn
     * memory on pixels that are scaled away.
     */
    fun thumbnail(file: File, px: Int): ImageBitmap? = try {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        if (bounds.outWidth <= 0) {
            null
        } else {
            var sample = 1
            // This uses the shorter side, so both sides stay at least px. Example: 4000x3000 with
            // px 300 gives sample 8 (500x375).
            while (Math.min(bounds.outWidth, bounds.outHeight) / (sample * 2) >= px) sample *= 2
            val decoded = BitmapFactory.decodeFile(
                file.path,
                BitmapFactory.Options().apply { inSampleSize = sample },
            )
            decoded?.asImageBitmap()
        }
    } catch (e: Exception) {
        null
    } catch (e: OutOfMemoryError) {
        null
    }

    /**
     * The rotation an EXIF orientation value calls for. Mirrored values get the
     * rotation of their pair; the mirroring itself is not undone.
     */
    fun rotationDegrees(exifOrientation: Int): Int = when (exifOrientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        ExifInterface.ORIENTATION_TRANSPOSE -> 90
        ExifInterface.ORIENTATION_TRANSVERSE -> 270
        else -> 0
    }

    const val KIND_PHOTO = "photo"
    const val KIND_VIDEO = "video"
    const val BUTTON = "Foto vom Fahrzeug (optional)"
    const val BUTTON_SHORT = "Foto"
    const val BUTTON_AGAIN = "Neues Foto"
    const val DELETE = "Foto löschen"
    const val REMOVE = "Foto entfernen"
    const val CLOSE = "Schliessen"
    const val DESCRIPTION = "Foto der Meldung"
    const val NO_CAMERA = "Keine Kamera-App gefunden"
    const val FAILED = "Foto konnte nicht gespeichert werden"
}

/**
 * Launcher for taking a photo through the camera app. The path of the pending camera file
 * survives recreation. The captured image is downscaled into a private draft file; the
 * original camera file is deleted either way.
 *
 * @return a function that starts the camera
 */
@Composable
fun rememberReportPhotoCamera(onResult: (ReportMediaResult) -> Unit): () -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var pendingFile by rememberSaveable { mutableStateOf<String?>(null) }

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { taken ->
        val file = pendingFile?.let(::File)
        // The path is cleared before any check, so a later result can never reuse or delete this
        // file again.
        pendingFile = null
        // The camera app can report success and still leave no data, so a missing or zero-length
        // file also counts as cancelled and is removed.
        if (file == null || !taken || !file.isFile || file.length() == 0L) {
            file?.delete()
            onResult(ReportMediaResult.Cancelled)
            return@rememberLauncherForActivityResult
        }
        scope.launch {
            val draft = withContext(Dispatchers.IO) {
                try {
                    val target = ReportPhotos.newDraftFile(context)
                    // The draft is handed on only when downscale reports success; otherwise the
                    // caller gets a note instead.
                    if (ReportPhotos.downscale(file, target)) target else null
                } finally {
                    // The camera file is deleted whether downscaling succeeds, returns false or
                    // throws; only the draft copy is kept.
                    file.delete()
                }
            }
            onResult(
                if (draft != null) ReportMediaResult.Draft(draft)
                else ReportMediaResult.Note(ReportPhotos.FAILED)
            )
        }
    }

    return {
        val file = ReportPhotos.newCameraFile(context)
        // The path is stored before launching, because the result may arrive after the activity
        // was recreated and rememberSaveable restores it.
        pendingFile = file.path
        try {
            launcher.launch(ReportPhotos.uriFor(context, file))
        } catch (e: ActivityNotFoundException) {
            // With no camera app the result callback never runs, so the path and the empty file
            // are cleaned up here.
            pendingFile = null; file.delete()
            onResult(ReportMediaResult.Note(ReportPhotos.NO_CAMERA))
        }
    }
}

/**
 * Small photo thumbnail in a square frame with rounded corners, decoded on [Dispatchers.IO].
 * [onClick] is optional; without it the thumbnail is not clickable.
 */
@Composable
fun ReportPhotoThumbnail(
    file: File,
    size: Dp,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null
) {
    // The size is converted to pixels; 48.dp at density 2.0 gives 96 px.
    val sizePx = with(LocalDensity.current) { size.roundToPx() }
    // Decoding runs again when either the path or the pixel size changes; until it finishes, only
    // the background shows.
    val image by produceState<ImageBitmap?>(null, file.path, sizePx) {
        value = withContext(Dispatchers.IO) { ReportPhotos.thumbnail(file, sizePx) }
    }
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier = modifier
            .size(size)
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .let {
                // The click handler, with its ripple and accessibility action, is added only when
                // a callback is given.
                if (onClick != null) {
                    it.clickable(onClickLabel = ReportPhotos.DESCRIPTION, onClick = onClick)
                } else it
            }
    ) {
        image?.let {
            Image(
                bitmap = it, contentDescription = ReportPhotos.DESCRIPTION,
                modifier = Modifier.size(size), contentScale = ContentScale.Crop
            )
        }
    }
}

/**
 * Full-screen preview of a report photo in a dialog, with delete option.
 */
@Composable
fun ReportPhotoViewer(
    file: File,
    onDelete: () -> Unit,
    onDismiss: () -> Unit
) {
    // Decode size is capped at 1600 px.
    val sizePx = with(LocalDensity.current) { 2000.dp.roundToPx() }
    // Keyed on the path only, so a density change does not decode again.
    val image by produceState<ImageBitmap?>(null, file.path) {
        // At density 1.0 this requests 2000 px, capped to 1600; only below density 0.8 is the
        // value smaller than the cap.
        value = withContext(Dispatchers.IO) { ReportPhotos.thumbnail(file, minOf(sizePx, ReportPhotos.MAX_SIDE)) }
    }
    // Turning off the platform width lets the dialog span the full screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        ReportPhotoViewerContent(image, onDelete, onDismiss)
    }
}

@Composable
fun ReportPhotoViewerContent(
    bitmap: ImageBitmap?,
    onDelete: () -> Unit,
    onDismiss: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color.Black,
        contentColor = Color.White
    ) {
        Column(Modifier.fillMaxSize().padding(8.dp)) {
            // weight(1f) gives the image all the height left over after the button row.
            Box(
                Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                bitmap?.let {
                    Image(
                        bitmap = it, contentDescription = ReportPhotos.DESCRIPTION,
                        modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit
                    )
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                TextButton(
                    onClick = onDelete,
                    colors = ButtonDefaults.textButtonColors(contentColor = Color.White)
                ) { Text(ReportPhotos.DELETE) }
                TextButton(
                    onClick = onDismiss,
                    colors = ButtonDefaults.textButtonColors(contentColor = Color.White)
                ) { Text(ReportPhotos.CLOSE) }
            }
        }
    }
}
