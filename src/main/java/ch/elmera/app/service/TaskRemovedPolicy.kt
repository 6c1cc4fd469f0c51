package ch.elmera.app.service

/**
 * Reine Entscheidung für „Wisch-weg" der App aus den Letzten Apps.
 *
 * Bei `onTaskRemoved` wird eine laufende oder startende Messung nur gestoppt,
 * wenn `stopOnTaskRemoved` gesetzt ist.
 */
object TaskRemovedPolicy {

    enum class Action {
        KEEP_RUNNING,
        STOP,
    }

    /**
     * An idle service keeps running even when stopOnTaskRemoved is set.
     */
    fun onTaskRemoved(stopOnTaskRemoved: Boolean, running: Boolean, starting: Boolean): Action =
        if (stopOnTaskRemoved && (running || starting)) Action.STOP else Action.KEEP_RUNNING
}
