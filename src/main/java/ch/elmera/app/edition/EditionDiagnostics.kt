/*
 * Diagnostics hooks that are switched off: ENABLED is false, and all three methods discard their
 * arguments and return Unit.
 */
package ch.elmera.app.edition

import android.content.Context

/** Offene Edition: keine Diagnose-Aufnahmen. */
object EditionDiagnostics {
    const val ENABLED = false
    /**
     * Accepts nullable category and location fields but reads none of them.
     */
    fun report(
        context: Context, reportMs: Long, category: String?, media: String?,
        bearingDeg: Int?, north: String?, accuracy: String?,
    ) { /* no-op */ }

    /**
     * Nothing is kept per minute, whatever state or motion values arrive.
     */
    fun motionMinute(
        context: Context, minuteStartMs: Long, medianMs2: Double?, maxMs2: Double?,
        seconds: Int, distanceM: Int?, state: String, motion: Boolean, position: Boolean,
    ) { /* no-op */ }

    fun motionTransition(
        context: Context, atMs: Long, to: String, spanStartMs: Long,
        features: Map<String, Double>,
    ) { /* no-op */ }
}
