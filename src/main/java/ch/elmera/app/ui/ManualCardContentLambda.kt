package ch.elmera.app.ui

import androidx.compose.runtime.Composer

/**
 * Wraps manualCardContent as a two-argument composable call.
 */
internal class ManualCardContentLambda(
    private val mode: Int,
    private val enabled: Boolean,
    private val offsetDb: Double?,
    private val label: String,
    private val onLabel: (String) -> Unit,
    private val note: String,
    private val onNote: (String) -> Unit,
    private val savedOffsetDb: Double?,
    private val items: List<TerminalRow>,
    private val onCancel: () -> Unit,
    private val onConfirm: () -> Unit,
    private val changedFlags: Int,
    private val defaultFlags: Int,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(composer: Composer?, changed: Int) {
        // The captured arguments go first, then the composer and its per-call changed bitmask.
        // changedFlags and defaultFlags stay fixed at construction.
        manualCardContent(
            mode,
            enabled,
            offsetDb,
            label,
            onLabel,
            note,
            onNote,
            savedOffsetDb,
            items,
            onCancel,
            onConfirm,
            changedFlags,
            defaultFlags,
            composer,
            changed,
        )
    }
}
