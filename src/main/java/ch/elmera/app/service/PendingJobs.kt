package ch.elmera.app.service

import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll

/** Waits until all pending insert jobs have finished. */
internal suspend fun joinPending(pending: List<Job>) {
    // This suspends until every job completes; an empty list returns at once.
    pending.joinAll()
}
