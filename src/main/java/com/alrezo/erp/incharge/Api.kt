/*
 * Sends one JSON HTTP request to the ERP server at the current base URL and returns the response
 * body as text, or throws Failure for any status outside 200..299. The auth object supplies the
 * bearer token and an optional academic session header, and a non-empty classId adds a
 * class-incharge header.
 */
package com.alrezo.erp.incharge

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object Api {
    const val BASE = "https://school-portal.example/api/v1"
    /**
     * The ERP server the app talks to, read at each request; BASE unless a host points it
     * elsewhere, as the start and the tests do with the local server.
     */
    @JvmStatic var base = BASE

    @JvmStatic
    @Throws(Exception::class)
    fun call(method: String, path: String, body: JSONObject?, auth: JSONObject?, classId: String?): String {
        val connection = URL(base + path).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            // Redirects are not followed, so a 3xx status lands outside 200..299 and becomes a
            // Failure.
            connection.instanceFollowRedirects = false
            connection.requestMethod = method
            connection.setRequestProperty("Accept", "application/json")
            if (auth != null) {
                connection.setRequestProperty("Authorization", "Bearer ${auth.getString("token")}")
                // optLong gives 0 for a missing or non-numeric session, so the header is sent only
                // for a positive session number.
                if (auth.optLong("session") > 0L) connection.setRequestProperty("X-Academic-Session-Id", auth.optString("session"))
            }
            if (!classId.isNullOrEmpty()) connection.setRequestProperty("X-Class-Incharge-Id", classId)
            if (body != null) {
                connection.doOutput = true; connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // Statuses of 400 and above are read from the error stream, which can be null; raw
            // then falls back to "{}".
            val stream = if (status < 400) connection.inputStream else connection.errorStream
            val raw = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: "{}"
            // The message is the response's string "detail" field when present; otherwise, for
            // example, a 404 gives "Request failed (404)".
            if (status !in 200..299) throw Failure(status, runCatching { JSONObject(raw).opt("detail") as? String }.getOrNull() ?: "Request failed ($status)")
            return raw
        } finally { connection.disconnect() }
    }
    /**
     * Carries the HTTP status beside the message.
     */
    class Failure(@JvmField val status: Int, message: String) : Exception(message)
}
