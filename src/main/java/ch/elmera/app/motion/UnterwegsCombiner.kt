package ch.elmera.app.motion

/**
 * Combines the accelerometer ([motion]) and the position ([position]) into one "moving" state;
 * a change of the combined state opens or closes a moving span.
 */
class UnterwegsCombiner {
    sealed interface Change {
        data class Begin(val startMs: Long) : Change

        data class End(val atMs: Long) : Change
    }

    var motion = false
        private set
    var position = false
        private set
    val moving: Boolean get() = motion || position

    fun onMotion(moving: Boolean, atMs: Long, spanStartMs: Long): Change? = edge(atMs, spanStartMs) { motion = moving }

    fun onPosition(moving: Boolean, atMs: Long, spanStartMs: Long): Change? = edge(atMs, spanStartMs) { position = moving }

    private inline fun edge(atMs: Long, spanStartMs: Long, set: () -> Unit): Change? {
        val before = moving
        set()
        return when {
            !before && moving -> Change.Begin(spanStartMs)
            before && !moving -> Change.End(atMs)
            else -> null
        }
    }
}
