package ch.elmera.app.ui

/** Current LAF and peak of the [ReportLevelMeter]. */
data class ReportLevelNow(
    val lafDb: Double? = null,
    val peakDb: Double? = null
)
