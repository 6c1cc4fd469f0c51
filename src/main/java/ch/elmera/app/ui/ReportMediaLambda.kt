/*
 * Wires the report's media row. It reads the current draft file, disables actions while waiting,
 * and gives ReportMediaRow camera, remove and, for video, open callbacks.
 */
package ch.elmera.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.io.File

internal class ReportMediaLambda(
    private val video: Boolean,
    private val waiting: Boolean,
    private val camera: () -> Unit,
    private val draft: MutableState<File?>,
    private val viewingDraft: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        val file = draft.value
        val enabled = !waiting
        // Keyed on camera, so a new camera callback replaces the old one.
        val onCamera =
            remember(camera) {
                {
                    camera()
                }
            }
        val onRemove =
            remember {
                {
                    dropDraft(draft, viewingDraft)
                }
            }
        // Only video drafts get an open handler, which sets viewingDraft; photo rows receive null.
        val onOpen =
            if (video) {
                remember {
                    {
                        viewingDraft.value = true
                    }
                }
            } else {
                null
            }
        ReportMediaRow(file, video, enabled, onCamera, onRemove, onOpen)
    }
}
