package ch.elmera.app.upload

/**
 * What a report is about. The [id] is what is stored; the [label] is what the
 * form shows.
 */
enum class ReportCategory(val id: String, val label: String, val offered: Boolean = true) {
    /**
     * Stored reports hold the id, so changing one leaves older reports unmatched by fromId.
     */
    MOTORRAD("motorrad", "Töff"),
    AUTO("auto", "Auto"),
    LASTWAGEN("lastwagen", "Lastwagen"),
    FLUGZEUG("flugzeug", "Flugzeug"),

    /** Known id, but not offered in the picker. */
    POSER("poser", "Poser", offered = false),

    /** Known id, but not offered in the picker. */
    ANDERE("andere", "anderes Fahrzeug", offered = false),
    HUPEN("hupen", "Hupen"),
    BAUSTELLE("baustelle", "Baustelle"),
    GARTEN("garten", "Gartengeräte"),
    BAHN("bahn", "Bahn");

    companion object {
        const val MAX_COUNT = 9

        /** Label for a report without a category. */
        const val NONE_LABEL = "Ohne Angabe"

        /** What the picker offers; a report may still carry an id it does not offer. */
        val OFFERED: List<ReportCategory> = listOf(MOTORRAD, AUTO, LASTWAGEN, FLUGZEUG, BAHN, BAUSTELLE, GARTEN, HUPEN)

        /**
         * Exact, case-sensitive match on id; an unknown id gives null, not an error.
         */
        fun fromId(id: String): ReportCategory? = entries.firstOrNull { it.id == id }
    }
}
