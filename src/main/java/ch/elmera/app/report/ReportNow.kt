package ch.elmera.app.report

import ch.elmera.app.ui.ReportPreset

/** "Melden" right now: from the notification's button, the widget or the shortcut. */
object ReportNow {
    const val ACTION = "ch.elmera.app.action.REPORT_NOW"

    /** The report preset at the tap time for [ACTION]; null for any other action. */
    fun preset(action: String?, tapMs: Long): ReportPreset? =
        if (action == ACTION) ReportPreset(tapMs, emptyList()) else null
}
