/*
 * Sealed states of a location lookup. Failed carries the LocationPolicy outcome that ended it.
 */
package ch.elmera.app.ui

import ch.elmera.app.location.LocationPolicy

/** Zustand der Standort-Ermittlung. */
sealed interface LocateState {
    data object Idle : LocateState
    data object Pending : LocateState
    data object Locating : LocateState
    data class Failed(val outcome: LocationPolicy.Outcome) :
        LocateState
}
