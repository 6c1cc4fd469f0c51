/*
 * Wraps a LiveState flow as a Boolean flow, and each collect runs its own collection of the source
 * through ActiveStateCollector.
 */
package ch.elmera.app.service

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ActiveStateFlow(
    private val source: Flow<LiveState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(ActiveStateCollector(collector))
    }
}
