/*
 * Sends JSON over HttpURLConnection to paths under base and parses the replies. register returns
 * the id and token that every other call uses as a path segment and as a bearer token. All calls
 * go through request. It writes the body, turns error statuses into exceptions before reading
 * anything, and returns null for a blank reply. post turns the reply to each of the three array
 * uploads into a Result.
 */
package ch.elmera.app.upload

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Blocking HTTP client of the upload server at [base] (call it off the main thread). The device
 * registers once and then sends its token as a bearer token. Status codes become [Failure]s:
 * 401/403 [Failure.Unauthorized], 429 [Failure.RateLimited], other 4xx [Failure.Rejected],
 * 5xx [Failure.Server]; network trouble stays a plain IOException.
 */
class UploadClient(private val base: String, private val timeoutMs: Int = 20_000) {
    /**
     * Read from the string contents of device_id and token in the registration reply.
     */
    class Registration(val deviceId: String, val token: String)

    /** The server's answer to a posted array; [Rejected.index] points into that array. */
    class Result(val accepted: Int, val duplicates: Int, val rejected: List<Rejected>)

    /**
     * fields lists the names the server flagged; reasons is its text for that row.
     */
    class Rejected(val index: Int, val fields: List<String>, val reasons: String)

    /**
     * Because Failure extends IOException, one IOException handler catches both status failures
     * and network errors; the subclasses tell them apart.
     */
    sealed class Failure(message: String) : IOException(message) {
        class Unauthorized : Failure("401")
        class RateLimited : Failure("429")
        class Rejected(val status: Int) : Failure("HTTP $status")
        class Server(val status: Int) : Failure("HTTP $status")
    }

    fun register(appVersion: String, appBuild: Int): Registration {
        val body = buildJsonObject { put("app_version", appVersion); put("app_build", appBuild) }
        // This reply must have a body: a blank one makes !! throw, and getValue throws when a key
        // is missing.
        val o = request("POST", "/v1/devices", null, body)!!.jsonObject
        return Registration(o.getValue("device_id").jsonPrimitive.content, o.getValue("token").jsonPrimitive.content)
    }

    fun putSite(deviceId: String, token: String, site: JsonObject) {
        request("PUT", "/v1/devices/$deviceId/site", token, site)
    }

    fun postReports(deviceId: String, token: String, reports: JsonArray): Result = post(deviceId, token, "reports", reports)

    fun postMinutes(deviceId: String, token: String, minutes: JsonArray): Result = post(deviceId, token, "minutes", minutes)

    fun postEvents(deviceId: String, token: String, events: JsonArray): Result = post(deviceId, token, "events", events)

    fun deleteDevice(deviceId: String, token: String) {
        request("DELETE", "/v1/devices/$deviceId", token, null)
    }

    /**
     * kind is the last path segment: reports, minutes or events.
     */
    private fun post(deviceId: String, token: String, kind: String, rows: JsonArray): Result {
        val o = request("POST", "/v1/devices/$deviceId/$kind", token, rows)!!.jsonObject
        return Result(
            o.getValue("accepted").jsonPrimitive.int,
            o.getValue("duplicates").jsonPrimitive.int,
            o.getValue("rejected").jsonArray.map { r ->
                val x = r.jsonObject
                Rejected(
                    x.getValue("index").jsonPrimitive.int,
                    x.getValue("fields").jsonArray.map { it.jsonPrimitive.content },
                    x.getValue("reasons").jsonPrimitive.content,
                )
            },
        )
    }

    private fun request(method: String, path: String, token: String?, body: JsonElement?): JsonElement? {
        // trimEnd keeps a base ending in '/' from doubling the slash before path.
        val c = URL(base.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = timeoutMs
            c.readTimeout = timeoutMs
            // register passes no token, so it sends no Authorization header.
            token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            // doOutput must be set before outputStream is opened. A call with a null body, such as
            // the DELETE, sends none.
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // Reading responseCode sends the request and waits for the reply. Network failures
            // surface here as a plain IOException.
            val status = c.responseCode
            // The branches are tried in order, so 401/403 and 429 are caught before the general
            // 4xx range: 403 gives Unauthorized, 404 gives Rejected(404). Statuses below 400 fall
            // through, and the body is read.
            when {
                status == 401 || status == 403 -> throw Failure.Unauthorized()
                status == 429 -> throw Failure.RateLimited()
                status in 400..499 -> throw Failure.Rejected(status)
                status >= 500 -> throw Failure.Server(status)
            }
            val text = c.inputStream.use { it.readBytes().decodeToString() }
            // A blank body gives null, which is why the callers that need a body use !!.
            return if (text.isBlank()) null else Json.parseToJsonElement(text)
        } finally {
            // Runs on both return and throw, so the connection is released either way.
            c.disconnect()
        }
    }
}
