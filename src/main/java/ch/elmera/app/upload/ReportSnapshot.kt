package ch.elmera.app.upload

/** Full upload-side state, persisted as JSON strings in prefs. */
data class ReportSnapshot(
    val pending: List<PendingReport> = emptyList(),
    val sent: List<SentReport> = emptyList(),
) {
    /**
     * Cap on the sent log, the same figure acknowledge passes to takeLast.
     */
    companion object {
        const val SENT_KEEP = 500
    }
}
