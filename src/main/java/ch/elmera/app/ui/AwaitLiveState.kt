package ch.elmera.app.ui

import ch.elmera.app.service.LiveState
import kotlinx.coroutines.flow.first

/**
 * Suspends until a matching state arrives; throws if the flow completes first.
 */
internal suspend fun ShareController.awaitLiveState(): LiveState =
    container.live.first(LiveFirstPredicate())
