package ch.elmera.app.alert

import ch.elmera.app.report.ReportNow
import ch.elmera.app.ui.ReportPreset

/**
 * Wiring for the alert-notification taps: the content tap and the "Melden" report button.
 */
object ReportTap {

    /**
     * Every Tap from forState carries this action, whether or not it is a content tap, so both the
     * body tap and the report button send this exact string, and whatever receives them must
     * compare against it unchanged.
     */
    const val ACTION = "ch.elmera.app.action.REPORT_NOW"

    /** The PendingIntent request code for the report tap. */
    const val REQUEST = 3

    /** The report preset a tap acts on, shared with [ReportNow]. */
    fun preset(action: String?, tapMs: Long): ReportPreset? = ReportNow.preset(action, tapMs)

    /** A PendingIntent tap target; [contentTap] flags the notification body tap, [button] the report button. */
    data class Tap(val action: String, val requestCode: Int, val contentTap: Boolean, val button: Boolean = true)

    /** The visible label of the notification's report button. */
    const val BUTTON = "Melden"

    /**
     * The alert-notification's tap wiring for the current state: null when not running, otherwise a [Tap] whose
     * content tap follows [LoudAlertRule.unterwegsNow].
     */
    fun forState(running: Boolean, unterwegs: Boolean, moving: Boolean): Tap? =
        if (running) Tap(ACTION, REQUEST, LoudAlertRule.unterwegsNow(unterwegs, moving)) else null
}
