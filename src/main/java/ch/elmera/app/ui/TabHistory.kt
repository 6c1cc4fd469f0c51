package ch.elmera.app.ui

/**
 * Back-history for one role's tab. Each bottom-nav tab holds its OWN stack, so a report
 * flow that leaves the Measure tab for the tab it switched to never breaks that origin
 * tab's back-rule.
 */
data class TabHistory(val stack: List<Screen> = listOf(Screen.MEASURE)) {

    init {
        // An empty list would make current throw, and restore relies on this check failing to fall
        // back to a fresh stack.
        require(stack.isNotEmpty() && stack.size <= MAX_BACK + 1) { "bad tab history $stack" }
    }

    /** The screen this tab shows. */
    val current: Screen get() = stack.last()

    /** True iff there is an in-tab pop left — lets the tab root consume Back instead of
     *  stepping BETWEEN tabs. */
    val canGoBack: Boolean get() = stack.size > 1

    /** Navigate to [s]. Re-selecting the current screen is a no-op; pushing any
     *  other screen grows the stack. Bounded at [MAX_BACK] back steps. */
    fun select(s: Screen): TabHistory {
        // Keeps a screen from sitting twice in a row.
        if (s == current) return this
        val grown = stack + s
        // Trimming drops the oldest screens, the root included, so the init check always holds: a
        // full 31-entry stack plus one push keeps the newest 31.
        return TabHistory(grown.takeLast(MAX_BACK + 1))
    }

    /** Pop one level; never empties the stack. */
    fun back(): TabHistory = if (!canGoBack) this else TabHistory(stack.dropLast(1))

    /** Persistable form — plain screen names. */
    fun save(): List<String> = stack.map { it.name }

    companion object {
        const val MAX_BACK = 30

        /** Inverse of [save]; on any bad input falls back to a fresh stack. */
        fun restore(names: List<String>): TabHistory =
            runCatching { TabHistory(names.map { Screen.valueOf(it) }) }
                .getOrDefault(TabHistory())
    }
}
