/*
 * Converts lists of pending and sent reports to and from compact JSON arrays whose objects use
 * short keys. The writers leave out null fields and a count of 1, and the parsers read those
 * absent keys back as null or 1. Bad input is handled in layers. An unreadable array yields an
 * empty list, while an unreadable nested direction or level, or a wrong-typed optional string or
 * number, becomes null for that one report. Both parsers share the private helpers for plate,
 * media, count and typed key lookup.
 */
package ch.elmera.app.upload

import kotlin.math.floor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/** JSON (de)serialisation for pending and sent reports. */
object ReportJson {
    /**
     * Writes each report as one object. The time, iso, lat, lon and accuracy keys are always
     * written, because parsePending requires all five.
     */
    fun pending(list: List<PendingReport>): String = buildJsonArray {
        list.forEach { r ->
            add(
                buildJsonObject {
                    put("t", r.epochMs)
                    put("iso", r.timeIso)
                    put("lat", r.lat)
                    put("lon", r.lon)
                    put("acc", r.accuracyM)
                    r.category?.let { put("cat", it) }
                    r.cell?.let { put("cell", it) }
                    // A count of 1 is left out and read back as 1 by count(). A stored n is kept
                    // only if it is a whole number in 1..9, so 3.0 gives 3, while 2.5 or 12 give
                    // 1.
                    if (r.count > 1) put("n", r.count)
                    r.direction?.let { d ->
                        put("dir", buildJsonObject {
                            put("deg", d.bearingDeg)
                            // North and accuracy are stored as their id strings, which direction()
                            // matches back to enum entries when parsing.
                            put("n", d.north.id)
                            put("a", d.accuracy.id)
                        })
                    }
                    r.plate?.let { put("plate", it) }
                    // The level's four fields go into a nested lvl object here, whereas sent
                    // writes only the two dB values as flat eq and max keys.
                    r.level?.let { lv ->
                        put("lvl", buildJsonObject {
                            put("max", lv.lafMaxDb)
                            put("eq", lv.laeqDb)
                            put("s", lv.seconds)
                            put("cal", lv.calibrated)
                        })
                    }
                    r.media?.let { put("media", it) }
                },
            )
        }
    }.toString()

    /**
     * Sent reports keep only time, category, cell, plate, count, the two dB values and media. No
     * location or direction is written.
     */
    fun sent(list: List<SentReport>): String = buildJsonArray {
        list.forEach { r ->
            add(
                buildJsonObject {
                    put("t", r.epochMs)
                    r.category?.let { put("cat", it) }
                    r.cell?.let { put("cell", it) }
                    r.plate?.let { put("plate", it) }
                    if (r.count > 1) put("n", r.count)
                    r.laeqDb?.let { put("eq", it) }
                    r.lafMaxDb?.let { put("max", it) }
                    r.media?.let { put("media", it) }
                },
            )
        }
    }.toString()

    /** Malformed/absent → empty list. */
    fun parsePending(text: String?): List<PendingReport> = try {
        text?.let {
            // A non-array top level, or any item missing t, iso, lat, lon or acc, throws. The
            // outer catch then returns an empty list for the whole text, not just for that item.
            Json.parseToJsonElement(it).jsonArray.map { item ->
                val o = item.jsonObject
                PendingReport(
                    epochMs = o["t"]!!.jsonPrimitive.long,
                    timeIso = o["iso"]!!.jsonPrimitive.content,
                    lat = o["lat"]!!.jsonPrimitive.double,
                    lon = o["lon"]!!.jsonPrimitive.double,
                    accuracyM = o["acc"]!!.jsonPrimitive.double,
                    category = o.string("cat"),
                    cell = o["cell"]?.jsonPrimitive?.content,
                    direction = direction(o["dir"] as? JsonObject),
                    plate = plate(o),
                    level = level(o["lvl"] as? JsonObject),
                    media = media(o),
                    count = o.count(),
                )
            }
        } ?: emptyList()
    } catch (_: Exception) { emptyList() }

    /** Null when absent OR structurally unreadable (skipped, never fatal). */
    private fun direction(obj: JsonObject?): ReportDirection? = obj?.let {
        try {
            ReportDirection(
                bearingDeg = it["deg"]!!.jsonPrimitive.int,
                north = ReportDirection.North.entries.first { n -> n.id == it["n"]!!.jsonPrimitive.content },
                accuracy = ReportDirection.Accuracy.fromId(it["a"]!!.jsonPrimitive.content)!!,
            )
        } catch (_: Exception) {
            // Any failure is contained here, so the report is still parsed, just without a
            // direction.
            null
        }
    }

    /** Null when absent / unreadable / invariant violated. */
    private fun level(obj: JsonObject?): ReportLevel? = obj?.let {
        try {
            // Besides missing or wrong-typed keys, the ReportLevel constructor rejects seconds
            // outside 1..600 and NaN levels. That exception is caught too and leaves the level
            // null.
            ReportLevel(
                lafMaxDb = it["max"]!!.jsonPrimitive.double,
                laeqDb = it["eq"]!!.jsonPrimitive.double,
                seconds = it["s"]!!.jsonPrimitive.int,
                calibrated = it["cal"]!!.jsonPrimitive.boolean,
            )
        } catch (_: Exception) {
            null
        }
    }

    /** Absent OR wrong-typed → null. */
    private fun plate(obj: JsonObject): String? = obj.string("plate")

    /** The `media` key, falling back to the `photo` key. */
    private fun media(obj: JsonObject): String? = obj.string("media") ?: obj.string("photo")

    /** Whole-number `n` in 1..9, otherwise 1. */
    private fun JsonObject.count(): Int =
        number("n")
            ?.takeIf { it == floor(it) && it.toInt() in 1..9 }?.toInt() ?: 1

    /** Absent OR wrong-typed/non-string → null (never a throw). */
    private fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /** Absent OR wrong-typed/non-numeric → null (never a throw). */
    private fun JsonObject.number(key: String): Double? =
        (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull

    fun parseSent(text: String?): List<SentReport> = try {
        text?.let {
            // Only t is required here. The keys eq and max go through number(), so a quoted or
            // non-numeric value becomes null instead of emptying the list.
            Json.parseToJsonElement(it).jsonArray.map { item ->
                val o = item.jsonObject
                SentReport(
                    epochMs = o["t"]!!.jsonPrimitive.long,
                    category = o.string("cat"),
                    cell = o["cell"]?.jsonPrimitive?.content,
                    plate = plate(o),
                    laeqDb = o.number("eq"),
                    lafMaxDb = o.number("max"),
                    media = media(o),
                    count = o.count(),
                )
            }
        } ?: emptyList()
    } catch (_: Exception) { emptyList() }
}
