package ch.elmera.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * The idle stage's "Mehr" bottom sheet content -- [MoreSheetContent].
 */
internal fun idleMeasureSheetContent(
    onUnterwegs: (() -> Unit)?,
): @Composable ColumnScope.() -> Unit = {
    MoreSheetContent(hasUnterwegs = onUnterwegs != null)
}
