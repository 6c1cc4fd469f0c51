package ch.elmera.app.service

import android.util.Log

/** Runs one persistence write, logging a failure instead of propagating it. */
internal suspend fun MeasurementService.persistJob(what: String, block: suspend () -> Unit) {
    try {
        block()
    } catch (e: Exception) {
        // Only the exception's class name is logged, not its message.
        Log.w("MeasurementService", "$what insert failed: ${e.javaClass.simpleName}")
    }
}
