/*
 * Sends one HTTP request per call through request, which sets a 15 s connect and 30 s read
 * timeout, applies the content type and then the caller's headers, writes any body and reads the
 * reply. A 2xx reply returns its bytes, and the JSON methods parse them, turning a blank body into
 * an empty object. Any other status throws IllegalStateException carrying the reply's JSON message
 * field or "HTTP <code>". postMultipart builds a one-file form body in memory before sending it.
 */
package com.rennenia.net

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject

/**
 * A plain HTTP client over HttpURLConnection for the platform clients. A non-2xx reply throws with
 * the server's message, as BackendAuthClient does.
 */
class HttpJsonClient {
    fun getJson(url: String, headers: Map<String, String>): JSONObject =
        json(request("GET", url, headers, null, null))

    fun postJson(url: String, body: JSONObject, headers: Map<String, String>): JSONObject =
        json(request("POST", url, headers, "application/json; charset=utf-8", body.toString().toByteArray(Charsets.UTF_8)))

    fun getBytes(url: String, headers: Map<String, String>): ByteArray = request("GET", url, headers, null, null)

    fun putBytes(url: String, bytes: ByteArray, headers: Map<String, String>): ByteArray =
        request("PUT", url, headers, "application/octet-stream", bytes)

    fun postMultipart(url: String, fieldName: String, file: File, headers: Map<String, String>): JSONObject {
        // A fresh boundary is made for each call; the same string has to appear both in the
        // Content-Type and around the part.
        val boundary = "----rennenia" + UUID.randomUUID().toString().replace("-", "")
        val head = "--$boundary\r\nContent-Disposition: form-data; name=\"$fieldName\"; filename=\"${file.name}\"\r\n" +
            "Content-Type: application/octet-stream\r\n\r\n"
        // The whole file is read into memory, and the closing delimiter ends with two extra
        // dashes, as the multipart format requires.
        val body = head.toByteArray(Charsets.UTF_8) + file.readBytes() + "\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8)
        return json(request("POST", url, headers, "multipart/form-data; boundary=$boundary", body))
    }

    private fun request(method: String, url: String, headers: Map<String, String>, contentType: String?, body: ByteArray?): ByteArray {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 15000
        connection.readTimeout = 30000
        if (contentType != null) connection.setRequestProperty("Content-Type", contentType)
        // A header given here replaces the content type above; an empty value is sent as it is.
        headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body) }
        }
        val code = connection.responseCode
        // errorStream can be null when the failed reply has no body, hence the empty-array
        // fallback.
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
        if (code !in 200..299) {
            val text = String(bytes, Charsets.UTF_8)
            // runCatching covers a body that is not JSON; for example, a 502 with an HTML page
            // throws "HTTP 502".
            val message = runCatching { JSONObject(text).optString("message", "") }.getOrDefault("")
            throw IllegalStateException(message.ifBlank { "HTTP $code" })
        }
        return bytes
    }

    private fun json(bytes: ByteArray): JSONObject {
        val text = String(bytes, Charsets.UTF_8)
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }
}
