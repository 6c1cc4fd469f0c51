package ch.elmera.app.ui

/**
 * Both lists are kept whatever expanded says; expansion is only this flag.
 */
data class ReportCategoryRowsModel(
    val main: List<ReportCategoryButton>,
    val more: List<ReportCategoryButton>,
    val expanded: Boolean,
) {
    /** The buttons offered as chips: the main categories, and from [more] all when expanded, else the chosen or suggested ones. */
    val suggestions: List<ReportCategoryButton>
        get() = main.filter { it.category != null } + if (expanded) more else more.filter { it.selected || it.suggested }

    val moreAvailable: Boolean get() = more.isNotEmpty()

    val moreShown: Boolean get() = expanded
}
