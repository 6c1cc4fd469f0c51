/*
 * Keeps an UploadSnapshot in memory: readers collect state, while update applies a transform to
 * the current value, publishes the result and returns it.
 */
package ch.elmera.app.upload

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** In-memory [UploadStore]. */
class MemoryUploadStore(initial: UploadSnapshot = UploadSnapshot()) : UploadStore {
    /**
     * Written only inside the synchronized update, so concurrent transforms run one at a time and
     * none overwrites another's result.
     */
    private val flow = MutableStateFlow(initial)
    override val state: StateFlow<UploadSnapshot> = flow

    // Synchronized to honor the read-modify-write contract under concurrency.
    @Synchronized
    override fun update(transform: (UploadSnapshot) -> UploadSnapshot): UploadSnapshot =
        transform(flow.value).also { flow.value = it }
}
