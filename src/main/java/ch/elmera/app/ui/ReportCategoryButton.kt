/*
 * Immutable state for one report category button; ReportCategoryRowsModel drops main-row buttons
 * whose category is null.
 */
package ch.elmera.app.ui

import ch.elmera.app.upload.ReportCategory

data class ReportCategoryButton(
    val category: ReportCategory?,
    val label: String,
    val icon: ReportCategory?,
    val selected: Boolean,
    val suggested: Boolean,
)
