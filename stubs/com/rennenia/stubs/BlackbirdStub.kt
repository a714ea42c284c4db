// Stand-in for 黑鸟 (www.blackbirdsport.com), only ever a sync target: login and multipart FIT
// upload. Errors answer code != 0.
package com.rennenia.stubs

import org.json.JSONObject

class BlackbirdStub : AccountBook(), StubHost {
    @Synchronized
    override fun handle(request: StubRequest): StubResponse {
        if (request.path == "/api/login") {
            val body = request.json()
            val account = login(body.optString("username"), body.optString("password"))
                ?: return ok(JSONObject().put("code", 1).put("message", "用户名或密码错误"))
            return ok(JSONObject().put("code", 0).put("data", JSONObject().put("token", account.token)))
        }
        val account = byToken(request.bearer()) ?: return fail(401, "未登录")
        return if (request.path == "/api/activities/upload") uploadFit(this, account, request) else fail(404, "未知接口 ${request.path}")
    }
}
