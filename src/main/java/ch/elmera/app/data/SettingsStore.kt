package ch.elmera.app.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Persists [AppSettings] across restarts and exposes changes as a StateFlow.
 * Not encrypted: these are preference values only.
 */
class SettingsStore(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    init {
        // One-time migration before the setting is read: a stored legacy
        // threshold is converted by SettingsMigration. Once the excess key has
        // been written, later starts skip this.
        if (!prefs.contains(KEY_EXCESS)) {
            // null = no legacy value stored; SettingsMigration then supplies
            // the value to write.
            val legacy = if (prefs.contains(KEY_LEGACY_THRESHOLD)) {
                // The 10f default never applies, since the key was checked just above.
                prefs.getFloat(KEY_LEGACY_THRESHOLD, 10f).toDouble()
            } else {
                null
            }
            prefs.edit()
                .putFloat(KEY_EXCESS, SettingsMigration.migrate(legacy).toFloat())
                .apply()
        }
        // Drop the no longer used notice key if it is still present.
        if (prefs.contains(KEY_NOTICE)) {
            prefs.edit().remove(KEY_NOTICE).apply()
        }
    }

    /**
     * Declared after init so read() sees the migrated excess value; apply() updates the in-memory
     * preferences at once, before the disk write finishes.
     */
    private val _state = MutableStateFlow(read())
    val state: StateFlow<AppSettings> = _state

    private fun read() = AppSettings(
        // Restores the saved sensitivity, clamped to 3..20 (default 6.5).
        eventExcessDb = prefs.getFloat(KEY_EXCESS, 6.5f).toDouble().coerceIn(AppSettings.EVENT_EXCESS_MIN, AppSettings.EVENT_EXCESS_MAX),
        // Restores the saved minimum level, clamped to 20..70 (default 30.0).
        eventMinLevelDb = prefs.getFloat("event_min_level_db", 30f).toDouble().coerceIn(AppSettings.EVENT_MIN_LEVEL_MIN, AppSettings.EVENT_MIN_LEVEL_MAX),
        // Chart category to highlight; absent key falls back to loud_vehicle.
        chartHighlightCategory = prefs.getString("chart_highlight", null)
            ?: "loud_vehicle",
    )

    /**
     * Values are stored unclamped; the 3..20 and 20..70 limits take effect only when read() runs
     * on the next start.
     */
    fun update(transform: (AppSettings) -> AppSettings) {
        val updated = transform(_state.value)
        prefs.edit()
            .putFloat(KEY_EXCESS, updated.eventExcessDb.toFloat())
            .putFloat("event_min_level_db", updated.eventMinLevelDb.toFloat())
            .putString("chart_highlight", updated.chartHighlightCategory)
            .apply()
        // Collectors see the new value while the disk write may still be pending.
        _state.value = updated
    }

    companion object {
        const val KEY_EXCESS = "event_excess_db"
        // Legacy sensitivity key, read only by the one-time migration.
        const val KEY_LEGACY_THRESHOLD = "event_threshold_db"
        // Retired key, removed on start if present.
        const val KEY_NOTICE = "excess_migration_notice"
    }
}
