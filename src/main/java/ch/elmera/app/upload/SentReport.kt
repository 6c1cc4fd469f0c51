package ch.elmera.app.upload

/**
 * Metadata-only record of something previously uploaded.
 *
 * [media] names the file this entry attached, if any.
 */
data class SentReport(
    val epochMs: Long,
    val category: String?,
    val cell: String?,
    val plate: String? = null,
    val laeqDb: Double? = null,
    val lafMaxDb: Double? = null,
    val media: String? = null,
    val count: Int = 1,
)
