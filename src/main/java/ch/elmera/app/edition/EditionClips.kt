/*
 * Clip hooks that offer nothing: no version beyond 0, no clip references and no player.
 */
package ch.elmera.app.edition

import android.content.Context
import ch.elmera.app.data.EventEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/** Offene Edition: keine Beweis-Aufnahmen. [player] ist null. */
object EditionClips {
    /**
     * Emits 0 once, then completes.
     */
    val version: Flow<Long> = flowOf(0L)
    fun clipRefs(context: Context, events: List<EventEntity>): Map<Long, String> = emptyMap()
    val player: ((String, List<String>) -> Unit)? = null
}
