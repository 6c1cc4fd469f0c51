package ch.elmera.app.ui

/** Dialoge rund ums Teilen. */
sealed interface ShareDialog {
    /** Einwilligung zum Teilen; [startMeasurement] gibt an, ob danach eine Messung startet. */
    data class Consent(val startMeasurement: Boolean) : ShareDialog

    /**
     * Dialogs without parameters are data objects with one instance each.
     */
    data object LocationOptions : ShareDialog

    data object Paste : ShareDialog
}
