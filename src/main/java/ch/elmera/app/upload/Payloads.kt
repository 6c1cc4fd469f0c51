/*
 * Builds the kotlinx JSON bodies for the upload endpoints. Site, minute and event bodies all get
 * their location from the point helper, which adds e, n, sigma_m and cell from the
 * LocationNoise.Point passed in. Reports instead carry lat, lon and accuracy from the pending
 * report itself. Optional report fields are omitted when null, while the other bodies write every
 * field. isMapEvent applies one rule to both stored and live events.
 */
package ch.elmera.app.upload

import ch.elmera.app.data.EventEntity
import ch.elmera.app.data.MinuteEntity
import ch.elmera.app.service.LiveEvent
import ch.elmera.dsp.geo.LocationNoise
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The JSON bodies the server takes. Minutes and events carry the shifted point of their
 * measurement, reports their own unshifted fix. The report's field names are the ones the
 * server names in its rejections ("category", "direction", "level", "count").
 */
object Payloads {
    /**
     * Every field is always written: the point's four keys first, then the label and the phone's
     * extras.
     */
    fun site(point: LocationNoise.Point, site: SiteSettings, extras: SiteExtras): JsonObject = buildJsonObject {
        point(point)
        put("label", site.label)
        put("device_model", extras.device_model)
        put("audio_source", extras.audio_source)
        put("calibrated", extras.calibrated)
        put("calibration_offset_db", extras.calibration_offset_db)
    }

    fun report(r: PendingReport): JsonElement = buildJsonObject {
        put("time_ms", r.epochMs)
        put("time_iso", r.timeIso)
        put("lat", r.lat)
        put("lon", r.lon)
        put("accuracy_m", r.accuracyM)
        // Each nullable report field is skipped when null, so the server sees no key rather than a
        // JSON null.
        r.category?.let { put("category", it) }
        r.cell?.let { put("cell", it) }
        // Direction is a nested object, and north and accuracy are sent through their id property.
        r.direction?.let { d ->
            put("direction", buildJsonObject {
                put("bearing", d.bearingDeg); put("north", d.north.id); put("accuracy", d.accuracy.id)
            })
        }
        r.plate?.let { put("plate", it) }
        // Level is a nested object with the keys max, eq, seconds and calibrated.
        r.level?.let { l ->
            put("level", buildJsonObject {
                put("max", l.lafMaxDb); put("eq", l.laeqDb); put("seconds", l.seconds); put("calibrated", l.calibrated)
            })
        }
        r.media?.let { put("media", it) }
        // count is always present, unlike the optional fields above.
        put("count", r.count)
    }

    fun minute(m: MinuteEntity, point: LocationNoise.Point): JsonElement = buildJsonObject {
        put("start_ms", m.startEpochMs)
        put("start_iso", m.startIso)
        put("duration_s", m.durationSeconds)
        put("laeq_db", m.laeqDb)
        put("lafmax_db", m.lafMaxDb)
        put("l10_db", m.l10Db)
        put("l90_db", m.l90Db)
        put("coverage", m.coverage)
        put("events", m.eventCount)
        put("dominant_category", m.dominantCategory)
        // The shares are kept as JSON text and parsed back here, so they nest as JSON rather than
        // as an escaped string. Text that is not JSON makes this call throw.
        put("category_shares", Json.parseToJsonElement(m.categorySharesJson))
        put("calibrated", m.calibrated)
        put("audio_source", m.audioSource)
        point(point)
    }

    fun event(e: EventEntity, point: LocationNoise.Point): JsonElement = buildJsonObject {
        put("start_ms", e.startEpochMs)
        put("start_iso", e.startIso)
        put("duration_s", e.durationSeconds)
        put("lafmax_db", e.lafMaxDb)
        put("sel_db", e.selDb)
        put("background_db", e.backgroundDb)
        put("category", e.dominantCategory)
        put("shape", e.shape)
        put("calibrated", e.calibrated)
        point(point)
    }

    /** A map event is a classified event that is not wind. */
    fun isMapEvent(e: EventEntity): Boolean = isMapEvent(e.dominantCategory, e.wind)

    fun isMapEvent(e: LiveEvent): Boolean = isMapEvent(e.category, e.wind)

    /**
     * Example: "aircraft" with wind false is a map event; a null category, or wind true, is not.
     */
    private fun isMapEvent(category: String?, wind: Boolean) = category != null && !wind

    /**
     * The one helper for all three point-carrying bodies, so they share the same key names.
     */
    private fun JsonObjectBuilder.point(p: LocationNoise.Point) {
        put("e", p.e)
        put("n", p.n)
        put("sigma_m", p.sigmaM)
        put("cell", p.cell)
    }
}
