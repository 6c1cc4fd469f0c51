package ch.elmera.app.upload

import kotlinx.coroutines.flow.StateFlow

/** Holds the [UploadSnapshot]: one serialized read-modify-write path, changes as a flow. */
interface UploadStore {
    val state: StateFlow<UploadSnapshot>

    /** Applies [transform] to the current snapshot and returns the snapshot that was stored. */
    fun update(transform: (UploadSnapshot) -> UploadSnapshot): UploadSnapshot
}
