/*
 * Logs in by posting a username and password, keeps the returned token in the instance, and sends
 * it as a Bearer header when uploading a FIT file in a multipart "file" field. login must succeed
 * before uploadFit; otherwise the upload throws without any request. Both calls treat any reply
 * code other than 0 as failure, including a missing code, and throw with the server message or the
 * whole reply.
 */
package com.rennenia.platform;

import com.rennenia.net.HttpJsonClient;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 黑鸟 is only ever a sync target: token login with username and password, then FIT uploads.
 */
public final class BlackbirdClient {
    private static final String BASE = "https://www.blackbirdsport.com/api";

    private final HttpJsonClient http;
    private String token = "";

    public BlackbirdClient(HttpJsonClient http) {
        this.http = http;
    }

    public void login(String username, String password) throws Exception {
        JSONObject payload = new JSONObject().put("username", username).put("password", password);
        JSONObject response = http.postJson(BASE + "/login", payload, new HashMap<String, String>());
        if (response.optInt("code", -1) != 0) {
            throw new IllegalStateException("黑鸟登录失败: " + response.optString("message", response.toString()));
        }
        // getJSONObject and getString throw JSONException if data or token is missing, which
        // leaves the previous token in place.
        token = response.getJSONObject("data").getString("token");
    }

    public void uploadFit(File fitFile) throws Exception {
        if (token.isEmpty()) {
            throw new IllegalStateException("黑鸟未登录");
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + token);
        JSONObject response = http.postMultipart(BASE + "/activities/upload", "file", fitFile, headers);
        if (response.optInt("code", -1) != 0) {
            throw new IllegalStateException("黑鸟上传失败: " + response.optString("message", response.toString()));
        }
    }
}
