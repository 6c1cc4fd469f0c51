package ch.elmera.app.upload

import kotlinx.coroutines.flow.StateFlow

/**
 * Single source of truth for the upload-side state: persists the snapshot under one
 * serialized write path and emits changes.
 */
interface ReportStore {
    val state: StateFlow<ReportSnapshot>
    /**
     * Applies transform to the current snapshot and returns the snapshot that was stored.
     */
    fun update(transform: (ReportSnapshot) -> ReportSnapshot): ReportSnapshot
}
