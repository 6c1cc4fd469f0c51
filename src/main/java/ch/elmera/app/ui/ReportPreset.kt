package ch.elmera.app.ui

import ch.elmera.app.upload.ReportCategory

/** What the screen is opened for: the moment, and the categories it suggests. */
data class ReportPreset(
    val epochMs: Long,
    val suggested: List<ReportCategory>,
)
