package ch.elmera.app.upload

/** Current upload configuration + progress. */
data class UploadSnapshot(
    val enabled: Boolean = false,
    val shareDecision: ShareDecision = ShareDecision.UNDECIDED,
    val wifiOnly: Boolean = false,
    val explanationSeen: Boolean = false,
    val site: SiteSettings = SiteSettings(),
    /** Non-null once registered with the server. */
    val deviceId: String? = null,
    val token: String? = null,
    /** Only data recorded after this is sent. */
    val sendFloorMs: Long = 0L,
    /** Per-kind transfer cursors. */
    val minutesSentUpToMs: Long = 0L,
    val eventsSentUpToMs: Long = 0L,
    /** JSON of the site settings most recently uploaded. */
    val lastSiteJson: String? = null,
    val lastSuccessAtMs: Long? = null,
    val lastError: String? = null,
    /** Set when the server rejected our token. */
    val authFailed: Boolean = false,
    /** Records refused by the server. */
    val refused: List<RefusedRecord> = emptyList(),
    val refusedTotal: Int = 0,
    /** Grid-cell size for exclusion zones, in metres. */
    val sigmaM: Int = 50,
    /** Per-install secret. */
    val noiseSecret: String? = null,
) {
    /**
     * Both parts are needed: a deviceId without a token, or a token without a deviceId, still
     * counts as unregistered.
     */
    val registered get() = deviceId != null && token != null

    /**
     * REFUSED_KEEP is the cap for the refused list; refusedTotal is a separate count and is not
     * bounded by it.
     */
    companion object {
        /** Keep the most recent N refusals. */
        const val REFUSED_KEEP = 2000
    }
}
