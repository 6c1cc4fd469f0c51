/*
 * Lazy-list item that binds the event settings card to the app settings. It reads the current
 * excess and minimum level from the settings State and writes each edit back through the
 * container's settings store as a copy with one field changed.
 */
package ch.elmera.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ch.elmera.app.AppContainer
import ch.elmera.app.data.AppSettings

internal class EventSettingsItem(
    private val container: AppContainer,
    private val settings: State<AppSettings>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        val excess = settings.value.eventExcessDb
        val floor = settings.value.eventMinLevelDb
        // Remembered per container so both callbacks keep their identity across recompositions; a
        // different container produces new callbacks pointing at its own store.
        val setExcess = remember(container) {
            { db: Double -> container.settings.update { it.copy(eventExcessDb = db) } }
        }
        val setFloor = remember(container) {
            { db: Double -> container.settings.update { it.copy(eventMinLevelDb = db) } }
        }
        EventSettingsCard(
            eventExcessDb = excess,
            eventMinLevelDb = floor,
            onExcessChange = setExcess,
            onFloorChange = setFloor,
        )
    }
}
