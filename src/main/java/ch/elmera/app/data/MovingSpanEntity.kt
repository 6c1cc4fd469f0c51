package ch.elmera.app.data

/**
 * A span during which the device was in motion. `endMs == null` means the
 * span is still open — the device is currently moving.
 */
data class MovingSpanEntity(
    val id: Long = 0,
    val startMs: Long,
    val endMs: Long? = null
)
