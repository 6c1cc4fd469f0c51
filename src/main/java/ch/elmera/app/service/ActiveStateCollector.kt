/*
 * Reduces each LiveState to one flag that is true only while running and either unterwegs or
 * moving.
 */
package ch.elmera.app.service

import kotlinx.coroutines.flow.FlowCollector

internal class ActiveStateCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<LiveState> {
    override suspend fun emit(value: LiveState) {
        collector.emit(value.running && (value.unterwegs || value.moving))
    }
}
