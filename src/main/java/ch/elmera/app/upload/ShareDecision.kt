package ch.elmera.app.upload

/** The per-attempt share decision. */
enum class ShareDecision(val stored: String) {
    /** First time: ask the user. */
    UNDECIDED("undecided"),
    YES("yes"),
    NO("no"),
    ;

    companion object {
        /**
         * A null or unknown stored value gives null, which is distinct from UNDECIDED.
         */
        fun fromStored(s: String?): ShareDecision? = entries.firstOrNull { it.stored == s }
    }
}
