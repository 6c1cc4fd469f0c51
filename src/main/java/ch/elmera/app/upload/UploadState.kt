/*
 * Persists the upload snapshot in the private preferences file "upload" and mirrors it in a
 * StateFlow. The flow is seeded by read() at construction. Each update applies the caller's
 * transform under the instance lock, rewrites every field with commit(), and only then publishes
 * the result, so collectors see a value that has already been written. The site and refused list
 * are stored as JSON text, and lastSuccessAtMs as a string so that null stays distinct from a
 * number.
 */
package ch.elmera.app.upload

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/** Prefs-backed [UploadStore]: every [UploadSnapshot] field survives a restart. */
class UploadState(context: Context) : UploadStore {
    private val prefs: SharedPreferences = context.getSharedPreferences("upload", Context.MODE_PRIVATE)
    /**
     * Declared after prefs because read() uses it; swapping the two fields would make read() run
     * before prefs is set.
     */
    private val flow = MutableStateFlow(read())

    override val state: StateFlow<UploadSnapshot> = flow

    /**
     * The lock makes transform-and-store atomic per instance, so two callers can't both transform
     * the same old snapshot and lose one change. The transform runs while the lock is held.
     */
    @Synchronized
    override fun update(transform: (UploadSnapshot) -> UploadSnapshot): UploadSnapshot {
        val s = transform(flow.value)
        // Every field is written on each update, not just the changed ones, and commit() blocks
        // until the write finishes.
        prefs.edit()
            .putBoolean("enabled", s.enabled)
            .putString("share_decision", s.shareDecision.stored)
            .putBoolean("wifi_only", s.wifiOnly)
            .putBoolean("explanation_seen", s.explanationSeen)
            .putString("site", buildJsonObject { put("label", s.site.label) }.toString())
            .putString("device_id", s.deviceId)
            .putString("token", s.token)
            .putLong("send_floor_ms", s.sendFloorMs)
            .putLong("minutes_sent_up_to_ms", s.minutesSentUpToMs)
            .putLong("events_sent_up_to_ms", s.eventsSentUpToMs)
            .putString("last_site_json", s.lastSiteJson)
            .putString("last_success_at_ms", s.lastSuccessAtMs?.toString())
            .putString("last_error", s.lastError)
            .putBoolean("auth_failed", s.authFailed)
            .putString("refused", refusedJson(s.refused))
            .putInt("refused_total", s.refusedTotal)
            .putInt("sigma_m", s.sigmaM)
            .putString("noise_secret", s.noiseSecret)
            .commit()
        flow.value = s
        return s
    }

    /**
     * Absent keys fall back to defaults: disabled, counters 0, refusedTotal 0, sigmaM 50, and
     * nullable strings null.
     */
    private fun read(): UploadSnapshot {
        val enabled = prefs.getBoolean("enabled", false)
        return UploadSnapshot(
            enabled = enabled,
            // Nothing stored: an enabled share counts as a yes, otherwise the question is open.
            shareDecision = ShareDecision.fromStored(prefs.getString("share_decision", null))
                ?: if (enabled) ShareDecision.YES else ShareDecision.UNDECIDED,
            wifiOnly = prefs.getBoolean("wifi_only", false),
            explanationSeen = prefs.getBoolean("explanation_seen", false),
            site = prefs.getString("site", null)?.let {
                // Only "label" is read from the stored object, and a missing label gives an empty
                // label. Text that isn't JSON makes parseToJsonElement throw, which fails read()
                // and the constructor.
                SiteSettings(Json.parseToJsonElement(it).jsonObject["label"]?.jsonPrimitive?.content ?: "")
            } ?: SiteSettings(),
            deviceId = prefs.getString("device_id", null),
            token = prefs.getString("token", null),
            sendFloorMs = prefs.getLong("send_floor_ms", 0L),
            minutesSentUpToMs = prefs.getLong("minutes_sent_up_to_ms", 0L),
            eventsSentUpToMs = prefs.getLong("events_sent_up_to_ms", 0L),
            lastSiteJson = prefs.getString("last_site_json", null),
            lastSuccessAtMs = prefs.getString("last_success_at_ms", null)?.toLongOrNull(),
            lastError = prefs.getString("last_error", null),
            authFailed = prefs.getBoolean("auth_failed", false),
            refused = parseRefused(prefs.getString("refused", null)),
            refusedTotal = prefs.getInt("refused_total", 0),
            sigmaM = prefs.getInt("sigma_m", 50),
            noiseSecret = prefs.getString("noise_secret", null),
        )
    }

    /**
     * Each record becomes an object with "kind", "start" and "reason"; an empty list is stored as
     * "[]".
     */
    private fun refusedJson(list: List<RefusedRecord>) = buildJsonArray {
        for (r in list) add(buildJsonObject { put("kind", r.kind); put("start", r.startEpochMs); put("reason", r.reason) })
    }.toString()

    /**
     * No stored text gives an empty list. An element that lacks any of the three keys makes
     * getValue throw, and "start" must parse as a long.
     */
    private fun parseRefused(text: String?): List<RefusedRecord> = text?.let {
        Json.parseToJsonElement(it).jsonArray.map { e ->
            val o = e.jsonObject
            RefusedRecord(o.getValue("kind").jsonPrimitive.content, o.getValue("start").jsonPrimitive.long, o.getValue("reason").jsonPrimitive.content)
        }
    } ?: emptyList()
}
