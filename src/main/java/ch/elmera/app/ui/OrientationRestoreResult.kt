package ch.elmera.app.ui

import android.app.Activity

import androidx.compose.runtime.DisposableEffectResult

/**
 * Invoked when the effect is disposed - restoring the Activity's requested
 * orientation to the value captured before it was changed.
 */
internal class OrientationRestoreResult(
    private val activity: Activity?,
    private val before: Int?,
) : DisposableEffectResult {
    override fun dispose() {
        // If either the activity or the captured value is null, the orientation stays unchanged.
        activity?.let { a -> before?.let { a.requestedOrientation = it } }
    }
}
