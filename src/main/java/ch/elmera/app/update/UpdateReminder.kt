/*
 * Stores the day the update reminder was last put off in private shared preferences as an ISO
 * date, and mirrors it in a StateFlow that starts from the stored day, or null when none is
 * stored.
 */
package ch.elmera.app.update

import android.content.Context
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** When the user last put the update reminder off ("Später"), kept across restarts. */
class UpdateReminder(context: Context) {
    private val prefs = context.getSharedPreferences("update", Context.MODE_PRIVATE)
    private val _dismissedOn = MutableStateFlow(prefs.getString(KEY, null)?.let(LocalDate::parse))
    val dismissedOn: StateFlow<LocalDate?> = _dismissedOn

    fun dismiss(today: LocalDate = LocalDate.now()) {
        // apply() writes in the background; the flow is set right after, so observers see the new
        // day at once.
        prefs.edit().putString(KEY, today.toString()).apply()
        _dismissedOn.value = today
    }

    private companion object {
        const val KEY = "dismissed_on"
    }
}
