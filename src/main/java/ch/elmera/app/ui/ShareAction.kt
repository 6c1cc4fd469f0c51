/*
 * Names the possible share actions, with NONE meaning no action.
 */
package ch.elmera.app.ui

enum class ShareAction {
    NONE,
    TURN_ON,
    LOCATION_OPTIONS,
    OPEN_MAP,
    OPEN_SHARE
}
