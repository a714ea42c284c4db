/*
 * Works on the account's activities through a stored AuthState. On every instance call, base()
 * checks that auth is present and ready and chooses the host, and headers() builds the credentials
 * from the same state, so the host and the credentials always agree. The static login stands
 * apart: it posts the credentials with its own HttpJsonClient and returns the tokens in GarminAuth
 * without storing them. Listing pages through search results in steps of 20; downloads write the
 * bytes to a file, and uploads check the import result.
 */
package com.rennenia.platform;

import com.rennenia.model.ActivityRecord;
import com.rennenia.model.AuthState;
import com.rennenia.net.HttpJsonClient;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Garmin Connect: a token login goes to connectapi.garmin.com with a Bearer header, a web login's
 * cookies go to connect.garmin.com's gc-api with a Cookie header.
 */
public final class GarminConnectClient {
    private static final String SSO = "https://sso.garmin.com";
    private static final String API = "https://connectapi.garmin.com";
    private static final String WEB_API = "https://connect.garmin.com/gc-api";
    private static final String CLIENT_ID = "rennenia-android";

    private final HttpJsonClient http;
    private final AuthState auth;

    public GarminConnectClient(HttpJsonClient http, AuthState auth) {
        this.http = http;
        this.auth = auth;
    }

    public static final class GarminAuth {
        public final String accessToken;
        public final String refreshToken;
        public final String clientId;

        GarminAuth(String accessToken, String refreshToken, String clientId) {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.clientId = clientId;
        }
    }

    /**
     * Throws when the reply has no access_token; a missing refresh_token comes back as an empty
     * string.
     */
    public static GarminAuth login(String username, String password) throws Exception {
        JSONObject payload = new JSONObject()
                .put("username", username)
                .put("password", password)
                .put("clientId", CLIENT_ID);
        JSONObject response = new HttpJsonClient().postJson(SSO + "/sso/mobile/login", payload, new HashMap<String, String>());
        String accessToken = response.optString("access_token", "");
        if (accessToken.isEmpty()) {
            throw new IllegalStateException("Garmin Connect 登录失败: " + response.optString("message", response.toString()));
        }
        return new GarminAuth(accessToken, response.optString("refresh_token", ""), CLIENT_ID);
    }

    public void verifySession() throws Exception {
        JSONObject profile = http.getJson(base() + "/userprofile-service/socialProfile", headers());
        // A reply without displayName counts as an invalid session, even when the HTTP call
        // succeeded.
        if (profile.optString("displayName", "").isEmpty()) {
            throw new IllegalStateException("Garmin Connect 会话无效");
        }
    }

    public void ensureUploadConsent() throws Exception {
        String url = base() + "/userprofile-service/consent/upload";
        // Consent is posted only when the GET does not already report it as granted, and the POST
        // reply must say granted true or this throws.
        if (http.getJson(url, headers()).optBoolean("granted", false)) return;
        JSONObject granted = http.postJson(url, new JSONObject().put("granted", true), headers());
        if (!granted.optBoolean("granted", false)) {
            throw new IllegalStateException("Garmin Connect 未授权上传");
        }
    }

    public List<ActivityRecord> listActivities(int maxPages) throws Exception {
        List<ActivityRecord> out = new ArrayList<>();
        for (int page = 0; page < maxPages; page++) {
            // start counts items, not pages: page 2 asks for items 40 through 59.
            String url = base() + "/activitylist-service/activities/search/activities?start=" + (page * 20) + "&limit=20";
            JSONArray list = http.getJson(url, headers()).optJSONArray("activities");
            if (list == null || list.length() == 0) break;
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                String id = String.valueOf(item.optLong("activityId"));
                out.add(new ActivityRecord("garmin", id, item.optString("activityName", id),
                        item.optLong("beginTimestamp", 0L), item.optDouble("distance", 0), item));
            }
            // A page with fewer than 20 items is the last one, so at most maxPages requests are
            // made; a maxPages of 0 or less returns an empty list.
            if (list.length() < 20) break;
        }
        return out;
    }

    public File downloadFit(ActivityRecord activity, File dir) throws Exception {
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("无法创建目录: " + dir);
        }
        byte[] bytes = http.getBytes(base() + "/download-service/files/activity/" + URLEncoder.encode(activity.id, "UTF-8"), headers());
        // The id is URL-encoded for the path, but in the file name each run of characters outside
        // letters, digits, dot, underscore and dash becomes one underscore. For example, id a/b
        // gives garmin_a_b.fit, and an existing file with that name is overwritten.
        File file = new File(dir, "garmin_" + activity.id.replaceAll("[^a-zA-Z0-9._-]+", "_") + ".fit");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    public void uploadFit(File fitFile) throws Exception {
        JSONObject response = http.postMultipart(base() + "/upload-service/upload/.fit", "file", fitFile, headers());
        JSONObject result = response.optJSONObject("detailedImportResult");
        // && binds tighter than ||, so this throws when detailedImportResult is missing or when it
        // has a non-empty failures array.
        if (result == null || result.optJSONArray("failures") != null && result.getJSONArray("failures").length() > 0) {
            throw new IllegalStateException("Garmin Connect 上传失败: " + response.toString());
        }
    }

    private String base() {
        if (auth == null || !auth.isReady()) {
            throw new IllegalStateException("Garmin Connect 未登录，请先绑定 Garmin Connect");
        }
        return auth.token.isEmpty() ? WEB_API : API;
    }

    private Map<String, String> headers() {
        Map<String, String> headers = new HashMap<>();
        // Every caller builds its URL with base() before calling this, and Java evaluates
        // arguments left to right. So a null auth fails in base() with its not-logged-in message
        // before reaching these lines.
        if (!auth.token.isEmpty()) headers.put("Authorization", "Bearer " + auth.token);
        if (!auth.cookieHeader.isEmpty()) headers.put("Cookie", auth.cookieHeader);
        headers.put("NK", "NT");
        return headers;
    }
}
