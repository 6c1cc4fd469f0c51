/*
 * Lazy-list item that places the calibration history in a section card titled "Verlauf" and builds
 * and invokes HistoryRowLambda with all its inputs.
 */
package ch.elmera.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ch.elmera.app.data.CalibrationEntity
import kotlinx.coroutines.CoroutineScope

/**
 * `busy` is a plain Boolean captured at construction rather than a State, so a change shows only
 * once a new item object is created.
 */
internal class HistorySectionItem(
    private val scope: CoroutineScope,
    private val context: Context,
    private val vm: CalibrationViewModel,
    private val busy: Boolean,
    private val history: State<List<CalibrationEntity>>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        SectionCard(title = "Verlauf") {
            HistoryRowLambda(scope, context, vm, busy, history)()
        }
    }
}
