/*
 * Keeps the upload-side snapshot in a StateFlow and mirrors each change into private shared
 * preferences as two JSON strings. Each update runs under a lock, commits both keys synchronously,
 * then publishes the result.
 */
package ch.elmera.app.upload

import android.content.Context
import android.content.SharedPreferences

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Prefs-backed [ReportStore]. */
class ReportState(context: Context) : ReportStore {
    private val prefs: SharedPreferences = context.getSharedPreferences("reports", Context.MODE_PRIVATE)
    /**
     * read() uses prefs, so this field must stay declared after prefs, or construction would read
     * an uninitialized reference.
     */
    private val flow = MutableStateFlow(read())

    override val state: StateFlow<ReportSnapshot> = flow

    @Synchronized
    override fun update(transform: (ReportSnapshot) -> ReportSnapshot): ReportSnapshot {
        val updated = transform(flow.value)
        prefs.edit()
            .putString(KEY_PENDING, ReportJson.pending(updated.pending))
            .putString(KEY_SENT, ReportJson.sent(updated.sent))
            .commit() // synchronous write
        flow.value = updated
        return updated
    }

    private fun read() = ReportSnapshot(
        pending = ReportJson.parsePending(prefs.getString(KEY_PENDING, null)),
        sent = ReportJson.parseSent(prefs.getString(KEY_SENT, null)),
    )

    private companion object {
        const val KEY_PENDING = "pending"
        const val KEY_SENT = "sent"
    }
}
