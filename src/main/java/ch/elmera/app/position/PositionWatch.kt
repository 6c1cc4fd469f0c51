package ch.elmera.app.position

import android.content.Context
import android.os.Handler

/**
 * Movement from the position. This edition measures in a microphone-only foreground service
 * ([ch.elmera.app.motion.MotionWatch.positionForegroundType] is null), so no position watch runs.
 */
object PositionWatch {
    interface Handle {
        /** Stops the watch; the start of a moving span still open, or null. */
        fun stop(): Long?

        fun holdMs(nowMs: Long): Long

        val distanceM: Double?
    }

    data class Transition(
        val moving: Boolean,
        val atMs: Long,
        val spanStartMs: Long,
        val distanceM: Double?,
        val thresholdM: Double,
    )

    /** Null: no position watch in this edition. */
    @Suppress("UNUSED_PARAMETER")
    fun start(ctx: Context, handler: Handler, lastMajorMs: () -> Long?, onTransition: (Transition) -> Unit): Handle? = null
}
