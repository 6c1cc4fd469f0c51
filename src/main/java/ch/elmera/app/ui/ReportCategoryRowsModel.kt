package ch.elmera.app.ui

/**
 * Both lists are kept whatever expanded says; expansion is only this flag.
 */
data class ReportCategoryRowsModel(
    val main: List<ReportCategoryButton>,
    val more: List<ReportCategoryButton>,
    val expanded: Boolean,
)
