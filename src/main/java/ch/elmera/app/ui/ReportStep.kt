/*
 * Models three steps: consent, a failure carrying its LocationPolicy outcome, and the report
 * itself.
 */
package ch.elmera.app.ui

import ch.elmera.app.location.LocationPolicy

internal sealed interface ReportStep {
    data object Consent : ReportStep
    data class Failed(val outcome: LocationPolicy.Outcome) : ReportStep
    data object Report : ReportStep
}
