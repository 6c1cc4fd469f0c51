package ch.elmera.app.service

import android.app.PendingIntent

/** Inhalt + Tap-Intent der Service-Notifikation, optional mit Button. */
class NotificationTap(
    val text: String?,
    val intent: PendingIntent?,
    val button: PendingIntent? = null,
    val buttonLabel: String = "",
)
