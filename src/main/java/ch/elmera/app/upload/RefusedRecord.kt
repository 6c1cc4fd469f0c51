package ch.elmera.app.upload

/**
 * One record that was not given a place, and why. `kind` is [EVENT] or
 * [MINUTE].
 */
data class RefusedRecord(val kind: String, val startEpochMs: Long, val reason: String) {
    /**
     * The constructor accepts any string; these are the two values kind uses.
     */
    companion object {
        const val EVENT = "event"
        const val MINUTE = "minute"
    }
}
