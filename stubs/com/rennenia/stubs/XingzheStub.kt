// Stand-in for 行者 (www.imxingzhe.com): login, paged activity list, FIT download and multipart
// upload. Errors answer code != 0.
package com.rennenia.stubs

import org.json.JSONArray
import org.json.JSONObject

class XingzheStub : AccountBook(), StubHost {
    @Synchronized
    override fun handle(request: StubRequest): StubResponse {
        val path = request.path.removePrefix("/api/v1")
        if (path == "/user/login") {
            val body = request.json()
            val account = login(body.optString("account"), body.optString("password"))
                ?: return ok(JSONObject().put("code", 1).put("message", "账号或密码错误"))
            return ok(JSONObject().put("code", 0).put("data", JSONObject().put("token", account.token)))
        }
        val account = byToken(request.bearer()) ?: return fail(401, "未登录")
        return when {
            path == "/activities" -> {
                val limit = request.query["limit"]?.toInt() ?: 20
                val page = request.query["page"]?.toInt() ?: 1
                val list = JSONArray()
                account.activities.drop((page - 1) * limit).take(limit).forEach {
                    list.put(JSONObject().put("id", it.id).put("title", it.title).put("start_time", it.startMillis).put("distance", it.distanceMeters))
                }
                ok(JSONObject().put("code", 0).put("data", JSONObject().put("list", list).put("total", account.activities.size)))
            }
            path == "/activities/upload" -> uploadFit(this, account, request)
            path.endsWith("/fit") -> {
                val activity = find(account, path.removePrefix("/activities/").removeSuffix("/fit")) ?: return fail(404, "活动不存在")
                StubResponse(200, activity.fit, "application/octet-stream")
            }
            else -> fail(404, "未知接口 $path")
        }
    }
}

/** A multipart upload in field "file" stored as a new activity; code 0 when it is taken. */
internal fun uploadFit(book: AccountBook, account: StubAccount, request: StubRequest): StubResponse {
    val (name, bytes) = request.multipartFile("file") ?: return ok(JSONObject().put("code", 1).put("message", "缺少文件"))
    runCatching { book.addFit(account, name.removeSuffix(".fit"), bytes) }
        .getOrElse { return ok(JSONObject().put("code", 1).put("message", "FIT 文件无效")) }
    return ok(JSONObject().put("code", 0).put("message", "上传成功"))
}
