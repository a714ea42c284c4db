/*
 * Blocking JSON-over-HTTP client for the sync backend, covering accounts, per-device sync quotas,
 * payment orders and diagnostic uploads. Each public method builds a body, sends it through post
 * or get, and maps reply fields into a result type, with opt defaults for anything missing.
 * readJson is the common exit: it parses the body and throws IllegalStateException on any non-2xx
 * status. Connections run on the calling thread, so these calls must stay off the Android main
 * thread.
 */
package com.rennenia.net

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

class BackendAuthClient(private val baseUrl: String) {
    fun register(email: String, password: String): String {
        val body = JSONObject()
            .put("email", email)
            .put("password", password)
        return postMessage("/api/auth/register", body)
    }

    fun login(email: String, password: String): LoginResult {
        val body = JSONObject()
            .put("email", email)
            .put("password", password)
        // A 2xx reply without accessToken yields an empty token, which UserSession.isLoggedIn
        // treats as logged out; a missing email falls back to the submitted one.
        val response = post("/api/auth/login", body)
        return LoginResult(
            accessToken = response.optString("accessToken"),
            email = response.optString("email", email)
        )
    }

    fun forgotPassword(email: String): String {
        val body = JSONObject().put("email", email)
        return postMessage("/api/auth/forgot-password", body)
    }

    fun resetPassword(token: String, newPassword: String): String {
        val body = JSONObject()
            .put("token", token)
            .put("newPassword", newPassword)
        return postMessage("/api/auth/reset-password", body)
    }

    fun consumeDeviceSync(deviceId: String, platform: String): DeviceSyncUsageResult {
        val body = JSONObject()
            .put("deviceId", deviceId)
            .put("platform", platform)
        // Consume and status share one reply shape; missing fields default to not allowed, not
        // purchased, 0 used, limit 3 and 0 remaining, so a bare {} reads as a denied quota of 3.
        val response = post("/api/devices/sync-usage/consume", body)
        return DeviceSyncUsageResult(
            allowed = response.optBoolean("allowed", false),
            purchased = response.optBoolean("purchased", false),
            used = response.optInt("used", 0),
            limit = response.optInt("limit", 3),
            remaining = response.optInt("remaining", 0),
            message = response.optString("message", "同步次数已更新")
        )
    }

    fun deviceSyncUsage(deviceId: String, platform: String): DeviceSyncUsageResult {
        val body = JSONObject()
            .put("deviceId", deviceId)
            .put("platform", platform)
        val response = post("/api/devices/sync-usage/status", body)
        return DeviceSyncUsageResult(
            allowed = response.optBoolean("allowed", false),
            purchased = response.optBoolean("purchased", false),
            used = response.optInt("used", 0),
            limit = response.optInt("limit", 3),
            remaining = response.optInt("remaining", 0),
            message = response.optString("message", "同步次数已读取")
        )
    }

    fun createZpayOrder(deviceId: String, platform: String, payType: String): PaymentOrderResult {
        val body = JSONObject()
            .put("deviceId", deviceId)
            .put("platform", platform)
            .put("payType", payType)
        // Every order field defaults to an empty string except payType, which echoes the requested
        // value, so any of payUrl, payUrl2, qrcode and imageUrl may come back empty.
        val response = post("/api/payments/zpay/orders", body)
        return PaymentOrderResult(
            outTradeNo = response.optString("outTradeNo"),
            status = response.optString("status"),
            payType = response.optString("payType", payType),
            amount = response.optString("amount"),
            productName = response.optString("productName"),
            payUrl = response.optString("payUrl"),
            payUrl2 = response.optString("payUrl2"),
            qrcode = response.optString("qrcode"),
            imageUrl = response.optString("imageUrl"),
            message = response.optString("message")
        )
    }

    fun paymentConfig(): PaymentConfigResult {
        val response = get("/api/payments/config")
        return PaymentConfigResult(
            amount = response.optString("amount"),
            currency = response.optString("currency"),
            productName = response.optString("productName", "运动同步高级版")
        )
    }

    fun paymentStatus(outTradeNo: String): PaymentStatusResult {
        // The order number becomes a path segment, hence the encoding; URLEncoder uses form
        // encoding, so a space turns into + rather than %20.
        val response = get("/api/payments/orders/${urlEncode(outTradeNo)}")
        return PaymentStatusResult(
            outTradeNo = response.optString("outTradeNo", outTradeNo),
            status = response.optString("status"),
            paid = response.optBoolean("paid", false),
            entitlementActive = response.optBoolean("entitlementActive", false),
            message = response.optString("message", "购买状态已刷新")
        )
    }

    fun uploadDiagnosticLog(email: String, accessToken: String, log: String): DiagnosticUploadResult {
        val body = JSONObject()
            .put("email", email)
            .put("source", "android")
            .put("log", log)
        // This is the only request that carries a bearer token.
        val response = post("/api/diagnostics/logs", body, accessToken)
        return DiagnosticUploadResult(
            id = response.optString("id"),
            message = response.optString("message", "诊断日志已上传")
        )
    }

    private fun postMessage(path: String, body: JSONObject): String {
        // A successful reply without message yields an empty string.
        return post(path, body).optString("message", "")
    }

    private fun get(path: String): JSONObject {
        val connection = URL("$baseUrl$path").openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 15000
        connection.readTimeout = 20000
        return readJson(connection)
    }

    /**
     * An empty accessToken, the default, leaves out the Authorization header.
     */
    private fun post(path: String, body: JSONObject, accessToken: String = ""): JSONObject {
        val connection = URL("$baseUrl$path").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 15000
        connection.readTimeout = 20000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        if (accessToken.isNotBlank()) {
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
        }
        // The body has to be written before readJson asks for responseCode, because reading the
        // status sends the request and the output stream can no longer be opened.
        OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
            writer.write(body.toString())
        }

        return readJson(connection)
    }

    private fun readJson(connection: HttpURLConnection): JSONObject {
        val code = connection.responseCode
        // Non-2xx replies carry their body on errorStream, which may be null; that case falls
        // through to an empty object.
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        // A body that is not a JSON object makes the constructor throw JSONException, even on an
        // error status.
        val json = if (text.isBlank()) JSONObject() else JSONObject(text)
        // Example: 401 with a message field of bad password throws with that text, while 500 with
        // an empty body throws with 500.
        if (code !in 200..299) {
            throw IllegalStateException(json.optString("message", code.toString()))
        }
        return json
    }

    private fun urlEncode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())
}
