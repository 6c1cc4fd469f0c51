/*
 * STAND-IN, not the real thing: a small upload server for runs and tests on this machine,
 * written from the app's calls (UploadClient). Plain JDK HTTP server, data held in memory.
 * It registers devices and hands out tokens, refuses unknown tokens with 401, stores the site,
 * reports, minutes and events per device, checks each record and answers accepted / duplicates /
 * rejected (with the field names the app reacts to), and deletes a device.
 *
 * Start: see the README ("Stand-ins"); the app reaches it with -Delmera.api.base=http://127.0.0.1:PORT.
 */
package ch.elmera.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class UploadStandIn(port: Int = 0) {
    class Device(val token: String) {
        @Volatile var site: JsonObject? = null
        /** Records by kind ("reports", "minutes", "events"), keyed by their time. */
        val records = mapOf("reports" to ConcurrentHashMap<Long, JsonObject>(),
            "minutes" to ConcurrentHashMap<Long, JsonObject>(), "events" to ConcurrentHashMap<Long, JsonObject>())
    }

    val devices = ConcurrentHashMap<String, Device>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/v1/devices") { ex -> ex.use { handle(it) } }
    }

    fun start(): UploadStandIn = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val parts = ex.requestURI.path.trim('/').split('/')
        val body = ex.requestBody.readBytes().decodeToString()
        if (parts.size == 2 && ex.requestMethod == "POST") {
            val id = UUID.randomUUID().toString()
            val device = Device(UUID.randomUUID().toString())
            devices[id] = device
            return answer(ex, 201, buildJsonObject { put("device_id", id); put("token", device.token) })
        }
        val device = devices[parts.getOrNull(2)]
        if (device == null || ex.requestHeaders.getFirst("Authorization") != "Bearer ${device.token}") {
            return answer(ex, 401, null)
        }
        when {
            parts.size == 3 && ex.requestMethod == "DELETE" -> { devices.remove(parts[2]); answer(ex, 204, null) }
            parts.size == 4 && parts[3] == "site" && ex.requestMethod == "PUT" -> {
                device.site = Json.parseToJsonElement(body).jsonObject
                answer(ex, 204, null)
            }
            parts.size == 4 && parts[3] in device.records && ex.requestMethod == "POST" ->
                answer(ex, 200, store(device, parts[3], Json.parseToJsonElement(body).jsonArray))
            else -> answer(ex, 404, null)
        }
    }

    private fun store(device: Device, kind: String, rows: List<JsonElement>): JsonObject {
        var accepted = 0
        var duplicates = 0
        val rejected = buildJsonArray {
            rows.forEachIndexed { i, row ->
                val o = row.jsonObject
                val bad = check(kind, o)
                if (bad.isNotEmpty()) {
                    add(buildJsonObject {
                        put("index", i)
                        put("fields", buildJsonArray { bad.keys.forEach { add(JsonPrimitive(it)) } })
                        put("reasons", bad.entries.joinToString("; ") { "${it.key}: ${it.value}" })
                    })
                    return@forEachIndexed
                }
                val key = num(o, if (kind == "reports") "time_ms" else "start_ms")!!.toLong()
                if (device.records.getValue(kind).put(key, o) == null) accepted++ else duplicates++
            }
        }
        return buildJsonObject { put("accepted", accepted); put("duplicates", duplicates); put("rejected", rejected) }
    }

    /** The fields of [o] that a [kind] record may not carry, with why. */
    private fun check(kind: String, o: JsonObject): Map<String, String> = buildMap {
        fun range(field: String, lo: Double, hi: Double, required: Boolean = true) {
            val v = num(o, field)
            if (v == null) { if (required || (o[field] != null && o[field] !is JsonNull)) put(field, "missing") }
            else if (v < lo || v > hi) put(field, "out of range")
        }
        when (kind) {
            "reports" -> {
                range("time_ms", 0.0, Double.MAX_VALUE)
                range("lat", -90.0, 90.0)
                range("lon", -180.0, 180.0)
                range("count", 1.0, 9.0)
                if ((o["category"] as? JsonPrimitive)?.content.isNullOrBlank()) put("category", "missing")
                o["direction"]?.jsonObject?.let { d -> if (num(d, "bearing")?.let { it in 0.0..359.0 } != true) put("direction.bearing", "out of range") }
                o["level"]?.jsonObject?.let { l -> if (num(l, "max")?.let { it in 0.0..140.0 } != true) put("level.max", "out of range") }
            }
            "minutes" -> {
                range("start_ms", 0.0, Double.MAX_VALUE)
                range("duration_s", 0.0, 120.0)
                range("laeq_db", 0.0, 140.0, required = false)
                range("e", 2_480_000.0, 2_840_000.0)
                range("n", 1_070_000.0, 1_300_000.0)
            }
            else -> {
                range("start_ms", 0.0, Double.MAX_VALUE)
                range("lafmax_db", 0.0, 140.0)
                range("e", 2_480_000.0, 2_840_000.0)
                range("n", 1_070_000.0, 1_300_000.0)
            }
        }
    }

    private fun num(o: JsonObject, field: String): Double? =
        (o[field] as? JsonPrimitive)?.let { it.longOrNull?.toDouble() ?: it.doubleOrNull }

    private fun answer(ex: HttpExchange, status: Int, body: JsonObject?) {
        val bytes = body?.toString()?.toByteArray()
        if (bytes != null) ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1L)
        bytes?.let { ex.responseBody.write(it) }
    }
}

/** Runs the stand-in on the port given as the first argument (default 8080) until stopped. */
fun main(args: Array<String>) {
    val s = UploadStandIn(args.firstOrNull()?.toInt() ?: 8080).start()
    println("Upload stand-in listening on http://127.0.0.1:${s.port}")
}
