/*
 * Turns each new last passage in the live state into a possible loud-traffic notification, decided
 * by LoudAlertRule and posted by LoudAlertNotifier.
 */
package ch.elmera.app.alert

import ch.elmera.app.service.LiveState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

object LoudAlertWatcher {
    /**
     * Horcht im [scope] auf neue Passagen und meldet sehr laute über den [notifier].
     */
    fun start(scope: CoroutineScope, live: StateFlow<LiveState>, notifier: LoudAlertNotifier) {
        scope.launch {
            // Kept inside this coroutine, so the minimum gap between alerts starts over with each
            // start call.
            var lastAlertAt: Long? = null
            live
                // Nur auf Wechsel der letzten Passage reagieren.
                .map { it.lastEvent }
                .distinctUntilChanged()
                .collect { e ->
                    if (e == null) return@collect
                    val now = System.currentTimeMillis()
                    // Unterwegs, moving and running come from the newest snapshot, not from the
                    // state that carried the passage.
                    val s = live.value
                    if (LoudAlertRule.shouldAlert(
                            e,
                            LoudAlertRule.unterwegsNow(s.unterwegs, s.moving),
                            s.running,
                            lastAlertAt,
                            now,
                        )
                    ) {
                        // Recorded even if posting fails, since show swallows its own errors.
                        lastAlertAt = now
                        notifier.show(e)
                    }
                }
        }
    }
}
