/*
 * Draws the photo or video capture control for a report, choosing icons and wording from one flag.
 * ReportMediaRow picks between an empty-state button and a filled row, and the string helpers
 * below map the video flag and the presence of a file to labels from ReportPhotos or ReportVideos.
 * The row keeps no state: the caller owns the file and reacts through onTake, onRemove and
 * onExtra. After a remove, the caller must pass null for the row to show the empty state again.
 */
package ch.elmera.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ch.elmera.app.icons.AppIcons
import java.io.File

// Without a file only a take button is shown; with one, a thumbnail with a remove badge and a retake button.
@Composable
fun ReportMediaRow(
    file: File?,
    useVideo: Boolean,
    enabled: Boolean,
    onTake: () -> Unit,
    onRemove: () -> Unit,
    onExtra: (() -> Unit)? = null,
    videoThumb: ReportVideoThumb? = null,
) {
    // The icon is chosen once and used by both branches, so the take and retake buttons always
    // show the same icon.
    val icon = if (useVideo) AppIcons.videocam else AppIcons.photoCamera
    if (file == null) {
        OutlinedButton(
            onClick = onTake,
            enabled = enabled,
            modifier = Modifier.semantics {
                // The visible Text uses the short label, so this gives the button a separate
                // spoken label, the BUTTON text of ReportPhotos or ReportVideos.
                contentDescription = reportMediaSpoken(useVideo)
            },
            contentPadding = PaddingValues(start = 12.dp, end = 14.dp),
        ) {
            // The icon has a null description so screen readers do not read it on top of the
            // label.
            Icon(icon, contentDescription = null)
            Spacer(modifier = Modifier.width(8.dp))
            Text(reportMediaButton(useVideo, has = false), maxLines = 1)
        }
        // The early return keeps the filled layout below from also being composed in the empty
        // state.
        return
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The fixed 64dp box is a shared stacking area: the thumbnail is pinned to its
        // bottom-start corner and the remove target to its top-end corner.
        Box(modifier = Modifier.size(64.dp)) {
            Box(modifier = Modifier.align(Alignment.BottomStart)) {
                // A click handler is passed only while enabled, so a disabled row gets a null
                // handler; the handler is also null when the caller gave no onExtra.
                ReportMediaThumbnail(
                    file = file,
                    size = REPORT_THUMB_DP.dp,
                    onClick = if (enabled) onExtra else null,
                    preview = videoThumb,
                )
            }
            // The clickable area is REPORT_REMOVE_TOUCH_DP wide while the visible badge is 22dp.
            // Clipping comes before clickable so the ripple is circular, and onClickLabel names
            // the action for accessibility services.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(REPORT_REMOVE_TOUCH_DP.dp)
                    .clip(CircleShape)
                    .clickable(
                        enabled = enabled,
                        onClick = onRemove,
                        role = Role.Button,
                        onClickLabel = reportMediaRemove(useVideo),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The 0.85 alpha lets the thumbnail show faintly through the badge.
                Surface(
                    modifier = Modifier.size(22.dp),
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.surface.copy(alpha = 0.85f),
                ) {
                    Icon(
                        imageVector = AppIcons.close,
                        contentDescription = null,
                        modifier = Modifier.padding(4.dp),
                        tint = MaterialTheme.colorScheme.onSurface,
                    )
                }
            }
        }
        // Retake is a lighter TextButton and is labelled with has = true.
        TextButton(
            onClick = onTake,
            enabled = enabled,
            contentPadding = ButtonDefaults.TextButtonWithIconContentPadding,
        ) {
            Icon(icon, contentDescription = null)
            Spacer(modifier = Modifier.size(4.dp))
            Text(reportMediaButton(useVideo, has = true), maxLines = 1)
        }
    }
}

fun reportPhotoButton(hasPhoto: Boolean): String =
    if (hasPhoto) ReportPhotos.BUTTON_AGAIN else ReportPhotos.BUTTON_SHORT

fun reportVideoButton(hasVideo: Boolean): String =
    if (hasVideo) ReportVideos.BUTTON_AGAIN else ReportVideos.BUTTON_SHORT

/**
 * For example, video = true and has = false gives ReportVideos.BUTTON_SHORT.
 */
fun reportMediaButton(video: Boolean, has: Boolean): String =
    if (video) reportVideoButton(has) else reportPhotoButton(has)

fun reportMediaSpoken(video: Boolean): String =
    if (video) ReportVideos.BUTTON
    else ReportPhotos.BUTTON

/**
 * This is used only as the onClickLabel of the remove target.
 */
fun reportMediaRemove(video: Boolean): String =
    if (video) ReportVideos.REMOVE else ReportPhotos.REMOVE
