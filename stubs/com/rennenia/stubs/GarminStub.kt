// Stand-in for Garmin Connect: the sign-in (sso.garmin.com) hands out tokens, the web login's
// session cookie is issued here for a test account (as the login page would set it), and
// connectapi.garmin.com (Bearer) and connect.garmin.com/gc-api (Cookie) serve the profile, the
// upload consent, the activity list, FIT downloads and multipart uploads.
package com.rennenia.stubs

import org.json.JSONArray
import org.json.JSONObject

class GarminStub : AccountBook(), StubHost {
    private val consent = mutableSetOf<StubAccount>()

    /** The cookie the web login page leaves for a signed-in user. */
    fun webSessionCookie(user: String): String = "SESSIONID=" + login(user, accounts.getValue(user).password)!!.token

    @Synchronized
    override fun handle(request: StubRequest): StubResponse {
        if (request.path == "/sso/mobile/login") {
            val body = request.json()
            val account = login(body.optString("username"), body.optString("password")) ?: return fail(401, "用户名或密码错误")
            return ok(JSONObject().put("access_token", account.token).put("refresh_token", "refresh-" + account.token))
        }
        val session = request.header("Cookie").split(";").map { it.trim() }
            .firstOrNull { it.startsWith("SESSIONID=") }?.removePrefix("SESSIONID=").orEmpty()
        val account = byToken(request.bearer().ifEmpty { session }) ?: return fail(401, "未登录")
        val path = request.path.removePrefix("/gc-api")
        return when {
            path == "/userprofile-service/socialProfile" ->
                ok(JSONObject().put("displayName", accounts.entries.first { it.value === account }.key))
            path == "/userprofile-service/consent/upload" -> {
                if (request.method == "POST" && request.json().optBoolean("granted")) consent += account
                ok(JSONObject().put("granted", account in consent))
            }
            path == "/activitylist-service/activities/search/activities" -> {
                val start = request.query["start"]?.toInt() ?: 0
                val limit = request.query["limit"]?.toInt() ?: 20
                val list = JSONArray()
                account.activities.drop(start).take(limit).forEach {
                    list.put(
                        JSONObject().put("activityId", it.id.toLong()).put("activityName", it.title)
                            .put("beginTimestamp", it.startMillis).put("distance", it.distanceMeters)
                    )
                }
                ok(JSONObject().put("activities", list))
            }
            // This stub answers with the stored FIT bytes as they are, unlike Garmin Connect,
            // whose download at this path returns a ZIP archive that holds the originally uploaded
            // file.
            path.startsWith("/download-service/files/activity/") -> {
                val activity = find(account, path.substringAfterLast("/")) ?: return fail(404, "活动不存在")
                StubResponse(200, activity.fit, "application/octet-stream")
            }
            path == "/upload-service/upload/.fit" -> {
                val (name, bytes) = request.multipartFile("file") ?: return fail(400, "缺少文件")
                val failures = JSONArray()
                val successes = JSONArray()
                runCatching { addFit(account, name.removeSuffix(".fit"), bytes) }
                    .onSuccess { successes.put(JSONObject().put("internalId", it.id.toLong())) }
                    .onFailure { failures.put(JSONObject().put("message", "FIT 文件无效")) }
                ok(JSONObject().put("detailedImportResult", JSONObject().put("successes", successes).put("failures", failures)))
            }
            else -> fail(404, "未知接口 $path")
        }
    }
}
