package ch.elmera.app.ui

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
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
                else ReportMediaResult.Note("Foto konnte nicht gespeichert werden")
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
            onResult(ReportMediaResult.Note("Keine Kamera-App gefunden"))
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
                    it.clickable(onClickLabel = "Foto der Meldung", onClick = onClick)
                } else it
            }
    ) {
        image?.let {
            Image(
                bitmap = it, contentDescription = "Foto der Meldung",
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
        value = withContext(Dispatchers.IO) { ReportPhotos.thumbnail(file, minOf(sizePx, 1600)) }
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
                        bitmap = it, contentDescription = "Foto der Meldung",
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
                ) { Text("Foto löschen") }
                TextButton(
                    onClick = onDismiss,
                    colors = ButtonDefaults.textButtonColors(contentColor = Color.White)
                ) { Text("Schliessen") }
            }
        }
    }
}
