/*
 * Lazy-list item that shows the calibration banner for the status fixed at construction, padded
 * more above than below to set it apart from the item before it.
 */
package ch.elmera.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CalibrationBannerItem(
    private val status: CalibrationStatus,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        CalibrationBanner(status, Modifier.padding(top = 12.dp, bottom = 2.dp))
    }
}
