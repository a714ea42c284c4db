// Stand-in for iGPSport (prod.zh.igpsport.com): login, paged activity list, download by a URL it
// hands out, and the upload by a signed-URL PUT followed by uploadByOss. Errors answer code != 0.
package com.rennenia.stubs

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class IgpsportStub : AccountBook(), StubHost {
    private val pendingUploads = mutableMapOf<String, ByteArray>()

    @Synchronized
    override fun handle(request: StubRequest): StubResponse {
        val path = request.path
        if (path == "/service/auth/account/login") {
            val body = request.json()
            val account = login(body.optString("username"), body.optString("password"))
                ?: return ok(JSONObject().put("code", 1).put("message", "用户名或密码错误"))
            return ok(JSONObject().put("code", 0).put("data", JSONObject().put("access_token", account.token)))
        }
        if (path.startsWith("/oss/") && request.method == "PUT") {
            if (path.removePrefix("/oss/") !in pendingUploads) return fail(403, "签名无效")
            pendingUploads[path.removePrefix("/oss/")] = request.body
            return StubResponse(200, ByteArray(0))
        }
        val account = byToken(request.bearer()) ?: return ok(JSONObject().put("code", 401).put("message", "未登录"))
        return when {
            path == "/service/web-gateway/web-analyze/activity/queryMyActivity" -> {
                val size = request.query["pageSize"]?.toInt() ?: 20
                val page = request.query["pageNo"]?.toInt() ?: 1
                val rows = JSONArray()
                val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                account.activities.drop((page - 1) * size).take(size).forEach {
                    rows.put(
                        JSONObject().put("rideId", it.id).put("title", it.title)
                            .put("startTime", format.format(Date(it.startMillis))).put("rideDistance", it.distanceMeters)
                    )
                }
                val totalPage = (account.activities.size + size - 1) / size
                ok(JSONObject().put("code", 0).put("data", JSONObject().put("totalPage", totalPage).put("rows", rows)))
            }
            path.startsWith("/service/web-gateway/web-analyze/activity/getDownloadUrl/") -> {
                val id = path.substringAfterLast("/")
                find(account, id) ?: return ok(JSONObject().put("code", 404).put("message", "活动不存在"))
                ok(JSONObject().put("code", 0).put("data", "https://prod.zh.igpsport.com/files/$id.fit"))
            }
            path.startsWith("/files/") -> {
                val activity = find(account, path.removePrefix("/files/").removeSuffix(".fit")) ?: return fail(404, "文件不存在")
                StubResponse(200, activity.fit, "application/octet-stream")
            }
            path == "/service/sportg/third-party-server/oss/getSignedUrl" -> {
                val ossId = "oss-" + nextId()
                pendingUploads[ossId] = ByteArray(0)
                ok(JSONObject().put("code", 0).put("data", JSONObject().put("signedUrl", "https://prod.zh.igpsport.com/oss/$ossId").put("ossId", ossId)))
            }
            path == "/service/web-gateway/web-analyze/activity/uploadByOss" -> {
                val body = request.json()
                val bytes = pendingUploads.remove(body.optString("ossName"))?.takeIf { it.isNotEmpty() }
                    ?: return ok(JSONObject().put("code", 1).put("message", "文件未上传"))
                runCatching { addFit(account, body.optString("fileName").removeSuffix(".fit"), bytes) }
                    .getOrElse { return ok(JSONObject().put("code", 1).put("message", "FIT 文件无效")) }
                ok(JSONObject().put("code", 0).put("message", "ok"))
            }
            else -> fail(404, "未知接口 $path")
        }
    }
}
