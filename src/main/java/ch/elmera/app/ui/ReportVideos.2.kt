package ch.elmera.app.ui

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
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
        onResult(ReportMediaResult.Note("Video wird gespeichert …"))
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
            onResult(ReportMediaResult.Note("Keine Kamera-App gefunden"))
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
                    Modifier.clickable(onClickLabel = "Video abspielen", role = Role.Button, onClick = onClick)
                } else {
                    Modifier
                },
            )
            .semantics {
                contentDescription = if (lengthText != null) "Video der Meldung, $lengthText" else "Video der Meldung"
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
            note = if (muted) "Ton aus, solange eine Messung läuft" else null,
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
                    Text("Schliessen")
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
                onClickLabel = if (isPlaying.value) "Video anhalten" else "Video abspielen",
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
