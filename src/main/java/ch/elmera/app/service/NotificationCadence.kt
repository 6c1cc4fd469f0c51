package ch.elmera.app.service

/**
 * Steuert, wann die Service-Notifikation neu gezeichnet wird:
 *
 *   - der Mode-/Bericht-Wechsel und der Tap-Wechsel sind SOFORT dran;
 *   - während eines Alerts frieren wir Level-Pushes ein;
 *   - beim Alert-Ende ist der nächste Level-Tick sofort fällig;
 *   - im Messen-Modus nur alle [everyMs].
 *
 * Reine Logik ohne Android-Abhängigkeiten.
 */
class NotificationCadence(
    private val everyMs: Long = 2000,
) {
    private var reportMode = false
    private var restoreAfterAlert = false
    // -inf-ähnlich, damit der erste Messen-Push sofort greift.
    private var lastLevelMs = Long.MIN_VALUE / 2
    private var tapKey: Pair<Boolean, Boolean> = false to false
    private var alertUntilMs = Long.MIN_VALUE

    val inReportMode: Boolean
        @Synchronized get() = reportMode

    /** Modus-Wechsel (Bericht <-> Messen). true = Icon/Subtext sofort neu zeichnen. */
    @Synchronized
    fun modeChanged(report: Boolean): Boolean {
        if (report == reportMode) return false
        reportMode = report
        lastLevelMs = Long.MIN_VALUE / 2 // im neuen Modus sofort einen Level-Push zulassen
        return true
    }

    /** Tap-Konfiguration (Content-Tap/Button) gemeldet. true = bei Änderung sofort neu zeichnen. */
    @Synchronized
    fun tapChanged(contentTap: Boolean, button: Boolean): Boolean {
        val key = contentTap to button
        if (key == tapKey) return false
        tapKey = key
        return true
    }

    @Synchronized
    fun alertUntil(nowMs: Long, untilMs: Long): Boolean {
        // An end time already past is ignored and leaves all state unchanged.
        if (untilMs <= nowMs) return false
        alertUntilMs = untilMs
        restoreAfterAlert = true
        return true
    }

    @Synchronized
    fun alertOpen(nowMs: Long): Boolean = nowMs < alertUntilMs

    @Synchronized
    fun endAlert() {
        // This also clears the restore flag, so an explicitly ended alert gets no immediate level
        // push.
        alertUntilMs = Long.MIN_VALUE
        restoreAfterAlert = false
    }

    /**
     * Darf jetzt ein reguläres Level-Re-Rendering passieren? Nie während eines
     * Alerts; direkt nach einem Alert einmal sofort, sonst im Messen-Modus
     * höchstens alle [everyMs].
     */
    @Synchronized
    fun levelDue(nowMs: Long): Boolean {
        if (nowMs < alertUntilMs) return false
        // Fires once per alert, even in report mode and regardless of everyMs. It restarts the
        // interval, so with everyMs 2000 a restore at 5000 allows the next push at 7000.
        if (restoreAfterAlert) {
            restoreAfterAlert = false
            lastLevelMs = nowMs
            return true
        }
        // MIN_VALUE / 2 keeps this subtraction from overflowing: with now 0 the gap is huge and
        // positive, so the first push passes.
        if (!reportMode && (nowMs - lastLevelMs) >= everyMs) {
            lastLevelMs = nowMs
            return true
        }
        return false
    }
}
