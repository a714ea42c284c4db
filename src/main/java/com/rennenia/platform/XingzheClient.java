/*
 * Holds a token that login sets and sends it as a Bearer header. Listing, downloading and
 * uploading each call ensureLogin first, so they throw unless login has succeeded on this
 * instance. Listing and uploading treat any reply code other than 0 as failure.
 */
package com.rennenia.platform;

import com.rennenia.model.ActivityRecord;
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
 * 行者: token login with username and password; lists, downloads and uploads FIT files.
 */
public final class XingzheClient {
    private static final String BASE = "https://www.imxingzhe.com/api/v1";

    private final HttpJsonClient http;
    private String token = "";

    public XingzheClient(HttpJsonClient http) {
        this.http = http;
    }

    public void login(String username, String password) throws Exception {
        JSONObject payload = new JSONObject().put("account", username).put("password", password);
        JSONObject response = http.postJson(BASE + "/user/login", payload, new HashMap<String, String>());
        if (response.optInt("code", -1) != 0) {
            throw new IllegalStateException("行者登录失败: " + response.optString("message", response.toString()));
        }
        token = response.getJSONObject("data").getString("token");
    }

    public List<ActivityRecord> listActivities(int maxPages) throws Exception {
        ensureLogin();
        List<ActivityRecord> out = new ArrayList<>();
        // Pages are 1-based here: page 1 asks for the first 20 activities.
        for (int page = 1; page <= maxPages; page++) {
            JSONObject response = http.getJson(BASE + "/activities?page=" + page + "&limit=20", authHeaders());
            if (response.optInt("code", -1) != 0) {
                throw new IllegalStateException("行者列表失败: " + response.optString("message"));
            }
            JSONObject data = response.optJSONObject("data");
            JSONArray list = data == null ? null : data.optJSONArray("list");
            if (list == null || list.length() == 0) break;
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                // A missing id becomes an empty string, which is then also used as the title.
                String id = item.optString("id", "");
                out.add(new ActivityRecord("xingzhe", id, item.optString("title", id),
                        item.optLong("start_time", 0L), item.optDouble("distance", 0), item));
            }
            // data is non-null here, because a null data already ended the loop above. The loop
            // stops once the pages read cover the reported total: with a total of 45, page 3 gives
            // 60 >= 45 and ends. A missing total counts as 0 and stops after page 1.
            if (page * 20 >= data.optInt("total", 0)) break;
        }
        return out;
    }

    public File downloadFit(ActivityRecord activity, File dir) throws Exception {
        ensureLogin();
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("无法创建目录: " + dir);
        }
        // Unlike listing and uploading, the download checks no reply code: any 2xx body is written
        // as the FIT file.
        byte[] bytes = http.getBytes(BASE + "/activities/" + URLEncoder.encode(activity.id, "UTF-8") + "/fit", authHeaders());
        // Each run of characters outside letters, digits, dot, underscore and dash becomes one
        // underscore, and an existing file with that name is overwritten.
        File file = new File(dir, "xingzhe_" + activity.id.replaceAll("[^a-zA-Z0-9._-]+", "_") + ".fit");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    public void uploadFit(File fitFile) throws Exception {
        ensureLogin();
        JSONObject response = http.postMultipart(BASE + "/activities/upload", "file", fitFile, authHeaders());
        if (response.optInt("code", -1) != 0) {
            throw new IllegalStateException("行者上传失败: " + response.optString("message", response.toString()));
        }
    }

    private Map<String, String> authHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + token);
        return headers;
    }

    private void ensureLogin() {
        if (token.isEmpty()) {
            throw new IllegalStateException("行者未登录");
        }
    }
}
