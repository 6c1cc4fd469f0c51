package ch.elmera.app.alert

import ch.elmera.app.ui.ReportPreset

/**
 * Erkennt die Aktion hinter dem «Antippen zum Melden» einer Alarm-Meldung und leitet daraus
 * die Vorbelegung der Meldungs-Sheet ab.
 *
 * Als reine Datenerkennung ohne Android-Typen bleibt sie ohne Gerät testbar.
 */
object LoudAlertIntent {

    const val ACTION = "ch.elmera.app.action.REPORT_LOUD"
    const val EXTRA_EVENT_MS = "ch.elmera.app.extra.EVENT_MS"
    const val EXTRA_CATEGORY = "ch.elmera.app.extra.CATEGORY"

    /**
     * Die Vorbelegung für die Sheet aus [action], [eventMs] und der Klang-[category] lesen.
     * Null, wenn die Aktion nicht passt oder der Augenblick nicht positiv ist.
     */
    fun preset(action: String?, eventMs: Long, category: String?): ReportPreset? {
        // Foreign actions and non-positive timestamps give null, so no sheet opens. An unknown
        // category still gives a preset, just with an empty suggestion list.
        if (action != ACTION || eventMs <= 0L) return null
        return ReportPreset(eventMs, LoudAlertRule.suggested(category))
    }
}
