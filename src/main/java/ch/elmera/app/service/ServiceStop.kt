package ch.elmera.app.service

import androidx.core.app.ServiceCompat

/** Leaves the foreground and stops the service, unless the pending stop was called off. */
internal fun MeasurementService.stopServiceIfIdle() {
    synchronized(this) {
        // The lock is held only for this check, not while leaving the foreground.
        if (!stopping) return
    }
    // Removing the foreground state also dismisses its notification.
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    stopSelf()
}
