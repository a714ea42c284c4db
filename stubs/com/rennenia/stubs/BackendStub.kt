// Stand-in for the account backend (sync.example): accounts and tokens, password-reset tokens (a
// test reads them here, as the mail would carry them), free syncs counted per device (3 free),
// payment orders that stay unpaid unless a test marks one paid, and diagnostic logs per account.
package com.rennenia.stubs

import java.util.UUID
import org.json.JSONObject

class BackendStub : StubHost {
    private class Account(var password: String, val token: String)
    private class Order(val no: String, val deviceId: String, var paid: Boolean = false)

    private val accounts = mutableMapOf<String, Account>()
    private val resetTokens = mutableMapOf<String, String>()
    private val used = mutableMapOf<String, Int>()
    private val purchased = mutableSetOf<String>()
    private val orders = mutableMapOf<String, Order>()
    val diagnosticLogs = mutableMapOf<String, MutableList<String>>()

    @Synchronized
    fun resetTokenFor(email: String): String? = resetTokens.entries.firstOrNull { it.value == email }?.key

    /** Only a test calls this: the order is paid and its device purchased. */
    @Synchronized
    fun markPaid(orderNo: String) {
        val order = orders.getValue(orderNo)
        order.paid = true
        purchased += order.deviceId
    }

    @Synchronized
    fun usedSyncs(deviceId: String): Int = used[deviceId] ?: 0

    @Synchronized
    override fun handle(request: StubRequest): StubResponse {
        val body = if (request.method == "POST") request.json() else JSONObject()
        val email = body.optString("email").lowercase()
        return when (request.path) {
            "/api/auth/register" -> when {
                !email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) -> fail(400, "邮箱格式不正确")
                body.optString("password").length < 6 -> fail(400, "密码至少 6 位")
                email in accounts -> fail(409, "该邮箱已注册")
                else -> {
                    accounts[email] = Account(body.optString("password"), UUID.randomUUID().toString())
                    ok(JSONObject().put("message", "注册成功"))
                }
            }
            "/api/auth/login" -> {
                val account = accounts[email]?.takeIf { it.password == body.optString("password") }
                    ?: return fail(401, "邮箱或密码错误")
                ok(JSONObject().put("accessToken", account.token).put("email", email))
            }
            "/api/auth/forgot-password" -> {
                if (email !in accounts) return fail(404, "该邮箱未注册")
                resetTokens[UUID.randomUUID().toString().take(8)] = email
                ok(JSONObject().put("message", "重置邮件已发送"))
            }
            "/api/auth/reset-password" -> {
                val owner = resetTokens.remove(body.optString("token")) ?: return fail(400, "重置令牌无效")
                if (body.optString("newPassword").length < 6) return fail(400, "密码至少 6 位")
                accounts.getValue(owner).password = body.optString("newPassword")
                ok(JSONObject().put("message", "密码已重置"))
            }
            "/api/devices/sync-usage/consume", "/api/devices/sync-usage/status" -> {
                val device = body.optString("deviceId")
                if (device.isBlank()) return fail(400, "缺少设备标识")
                val isPurchased = device in purchased
                val count = used[device] ?: 0
                val allowed = isPurchased || count < FREE_LIMIT
                val consume = request.path.endsWith("consume") && allowed && !isPurchased
                if (consume) used[device] = count + 1
                val now = used[device] ?: 0
                val message = when {
                    isPurchased -> "已购买，同步不限次数"
                    !allowed -> "免费同步次数已用完，请购买"
                    consume -> "已使用 1 次免费同步，剩余 ${FREE_LIMIT - now} 次"
                    else -> "剩余 ${FREE_LIMIT - now} 次免费同步"
                }
                ok(
                    JSONObject().put("allowed", allowed).put("purchased", isPurchased).put("used", now)
                        .put("limit", FREE_LIMIT).put("remaining", (FREE_LIMIT - now).coerceAtLeast(0)).put("message", message)
                )
            }
            "/api/payments/config" -> ok(config())
            "/api/payments/zpay/orders" -> {
                val device = body.optString("deviceId")
                if (device.isBlank()) return fail(400, "缺少设备标识")
                val no = "RN" + System.nanoTime()
                orders[no] = Order(no, device)
                ok(
                    config().put("outTradeNo", no).put("status", "pending").put("payType", body.optString("payType"))
                        .put("payUrl", "https://sync.example/pay/$no").put("message", "订单已创建，请在支付页完成支付")
                )
            }
            "/api/diagnostics/logs" -> {
                val account = accounts.values.firstOrNull { it.token == request.bearer() } ?: return fail(401, "请先登录")
                val owner = accounts.entries.first { it.value === account }.key
                val logs = diagnosticLogs.getOrPut(owner) { mutableListOf() }
                logs += body.optString("log")
                ok(JSONObject().put("id", "log-${logs.size}").put("message", "诊断日志已上传"))
            }
            else -> {
                val no = request.path.removePrefix("/api/payments/orders/")
                val order = orders[no]?.takeIf { request.path.startsWith("/api/payments/orders/") } ?: return fail(404, "订单不存在")
                ok(
                    JSONObject().put("outTradeNo", no).put("status", if (order.paid) "paid" else "pending")
                        .put("paid", order.paid).put("entitlementActive", order.deviceId in purchased).put("message", "订单状态已刷新")
                )
            }
        }
    }

    private fun config() = JSONObject().put("amount", "19.90").put("currency", "CNY").put("productName", "运动同步高级版")

    companion object {
        const val FREE_LIMIT = 3
    }
}
