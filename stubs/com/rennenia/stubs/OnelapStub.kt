// Stand-in for 顽鹿 (u.onelap.cn): the web login's token (issued here for a test account, as the
// login page would), the signed activity list, the detail with the FIT location, the download by
// that location Base64-encoded, and the multipart upload. Errors answer code != 200.
package com.rennenia.stubs

import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class OnelapStub : AccountBook(), StubHost {
    /** The token the web login page hands to a signed-in user. */
    fun webLoginToken(user: String): String = login(user, accounts.getValue(user).password)!!.token

    @Synchronized
    override fun handle(request: StubRequest): StubResponse {
        val path = request.path
        val account = byToken(request.header("Authorization")) ?: return fail(401, "未登录")
        return when {
            path == "/api/otm/ride_record/list" -> {
                if (listOf("nonce", "timestamp", "sign").any { request.header(it).isBlank() }) {
                    return ok(JSONObject().put("code", 403).put("message", "签名缺失"))
                }
                val body = request.json()
                val limit = body.optInt("limit", 20)
                val page = body.optInt("page", 1)
                val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                val list = JSONArray()
                account.activities.drop((page - 1) * limit).take(limit).forEach {
                    list.put(
                        JSONObject().put("id", it.id).put("name", it.title)
                            .put("start_riding_time", format.format(Date(it.startMillis))).put("totalDistance", it.distanceMeters)
                    )
                }
                ok(JSONObject().put("code", 200).put("data", JSONObject().put("list", list).put("total", account.activities.size)))
            }
            path.startsWith("/api/otm/ride_record/analysis/fit_content/") -> {
                val key = String(Base64.getDecoder().decode(URLDecoder.decode(path.substringAfterLast("/"), "UTF-8")))
                val activity = find(account, key.substringAfterLast("/").removeSuffix(".fit")) ?: return fail(404, "文件不存在")
                StubResponse(200, activity.fit, "application/octet-stream")
            }
            path.startsWith("/api/otm/ride_record/analysis/") -> {
                val activity = find(account, path.substringAfterLast("/")) ?: return ok(JSONObject().put("code", 404).put("message", "记录不存在"))
                ok(JSONObject().put("code", 200).put("data", JSONObject().put("fitUrl", "https://u.onelap.cn/fit/${activity.id}.fit")))
            }
            path == "/api/otm/ride_record/upload/fit" -> {
                val (name, bytes) = request.multipartFile("jilu0") ?: return ok(JSONObject().put("code", 400).put("message", "缺少文件"))
                runCatching { addFit(account, name.removeSuffix(".fit"), bytes) }
                    .getOrElse { return ok(JSONObject().put("code", 400).put("message", "FIT 文件无效")) }
                ok(JSONObject().put("code", 200).put("message", "上传成功"))
            }
            else -> fail(404, "未知接口 $path")
        }
    }
}
