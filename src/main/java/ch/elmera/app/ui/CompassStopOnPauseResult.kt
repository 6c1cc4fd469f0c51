package ch.elmera.app.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

import ch.elmera.app.compass.Compass

/**
 * Stops [compass] when the resume/pause effect pauses or is disposed.
 */
internal class CompassStopOnPauseResult(
    private val scope: LifecycleResumePauseEffectScope,
    private val compass: Compass,
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * This runs on pause and on disposal alike, so the compass stops in both cases.
     */
    override fun runPauseOrOnDisposeEffect() {
        compass.stop()
    }
}
