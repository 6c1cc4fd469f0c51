/*
 * Lazy-list item that shows a message inside a section card by building and invoking
 * MessageContent for the given text and view model.
 */
package ch.elmera.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class MessageSectionItem(
    private val msg: String,
    private val vm: CalibrationViewModel,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        SectionCard {
            MessageContent(msg, vm)()
        }
    }
}
