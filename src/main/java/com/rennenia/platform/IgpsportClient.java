/*
 * Calls the iGPSport web gateway through HttpJsonClient. login stores a bearer token in this
 * instance. Listing, FIT download and FIT upload all need that token, and ensureLogin throws
 * before any request when it is empty. Every JSON reply must carry code 0; any other code, or a
 * missing one (read as -1), becomes an IllegalStateException with the server's message. Upload
 * takes three steps: request a signed storage URL, PUT the file bytes to it, then register the
 * stored object by its ossId.
 */
package com.rennenia.platform;

import com.rennenia.model.ActivityRecord;
import com.rennenia.net.HttpJsonClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class IgpsportClient {
    private static final String BASE = "https://prod.zh.igpsport.com/service";
    private static final String ROOT = "https://prod.zh.igpsport.com";

    private final HttpJsonClient http;
    /**
     * Stays empty until a login succeeds. Because of this field, each instance holds one account's
     * session.
     */
    private String token = "";

    public IgpsportClient(HttpJsonClient http) {
        this.http = http;
    }

    /**
     * The token is assigned only at the end, so a failed login leaves any earlier token in place.
     * If data.access_token is missing, getJSONObject or getString throws and nothing is stored.
     */
    public void login(String username, String password) throws Exception {
        JSONObject payload = new JSONObject()
                .put("username", username)
                .put("password", password)
                .put("appId", "igpsport-web");
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Origin", "https://app.igpsport.cn");
        headers.put("Referer", "https://app.igpsport.cn/");
        JSONObject response = http.postJson(BASE + "/auth/account/login", payload, headers);
        if (response.optInt("code", -1) != 0) {
            throw new IllegalStateException("iGPSport 登录失败: " + response.optString("message", response.toString()));
        }
        token = response.getJSONObject("data").getString("access_token");
    }

    /**
     * Reads pages of 20, starting at page 1. totalPages begins at 1 and is updated from each
     * reply's totalPage (never below 1), so the loop stops at whichever limit is smaller. For
     * example, totalPage 5 with maxPages 3 reads pages 1 to 3. A maxPages of 0 or less returns an
     * empty list without any request.
     */
    public List<ActivityRecord> listActivities(int maxPages) throws Exception {
        ensureLogin();
        List<ActivityRecord> result = new ArrayList<ActivityRecord>();
        int totalPages = 1;
        for (int page = 1; page <= totalPages && page <= maxPages; page++) {
            String url = BASE + "/web-gateway/web-analyze/activity/queryMyActivity?pageNo=" + page
                    + "&pageSize=20&reqType=0&sort=1";
            JSONObject response = http.getJson(url, authHeaders());
            if (response.optInt("code", -1) != 0) {
                throw new IllegalStateException("iGPSport 列表失败: " + response.optString("message"));
            }
            JSONObject data = response.optJSONObject("data");
            // A missing data object or an empty rows array ends paging early and returns the rows
            // already collected.
            if (data == null) {
                break;
            }
            totalPages = Math.max(1, data.optInt("totalPage", 1));
            JSONArray rows = data.optJSONArray("rows");
            if (rows == null || rows.length() == 0) {
                break;
            }
            for (int i = 0; i < rows.length(); i++) {
                JSONObject item = rows.getJSONObject(i);
                String rideId = item.optString("rideId", "");
                long start = parseIgpsportTime(item);
                double distance = item.optDouble("rideDistance", 0);
                // The title falls back to startTime and then to rideId; rideId itself is "" when
                // absent.
                String title = item.optString("title", item.optString("startTime", rideId));
                result.add(new ActivityRecord("igpsport", rideId, title, start, distance, item));
            }
        }
        return result;
    }

    /**
     * Gets a download URL as the plain string in data, fetches its bytes with the same auth
     * headers, and writes them to the sanitized title plus ".fit". An existing file with that name
     * is overwritten.
     */
    public File downloadFit(ActivityRecord activity, File dir) throws Exception {
        ensureLogin();
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("无法创建目录: " + dir);
        }
        String url = BASE + "/web-gateway/web-analyze/activity/getDownloadUrl/"
                + URLEncoder.encode(activity.id, "UTF-8");
        JSONObject response = http.getJson(url, authHeaders());
        if (response.optInt("code", -1) != 0) {
            throw new IllegalStateException("iGPSport 获取下载地址失败: " + response.optString("message"));
        }
        String downloadUrl = response.optString("data", "");
        if (downloadUrl.isEmpty()) {
            throw new IllegalStateException("iGPSport 下载地址为空");
        }
        byte[] bytes = http.getBytes(downloadUrl, authHeaders());
        File file = new File(dir, safeFileName(activity.title, activity.id) + ".fit");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    public void uploadFit(File fitFile) throws Exception {
        ensureLogin();
        // Rejects a null, missing or empty file, and anything over 10 MiB (10485760 bytes), before
        // any network call.
        if (fitFile == null || !fitFile.exists() || fitFile.length() <= 0) {
            throw new IllegalStateException("iGPSport 上传文件无效");
        }
        if (fitFile.length() > 10 * 1024 * 1024) {
            throw new IllegalStateException("iGPSport 单个 FIT 上传不能超过 10MB");
        }

        JSONObject signed = http.getJson(ROOT + "/service/sportg/third-party-server/oss/getSignedUrl?fileExtension=.fit", authHeaders());
        if (signed.optInt("code", -1) != 0) {
            throw new IllegalStateException("iGPSport 获取上传地址失败: " + signed.optString("message", signed.toString()));
        }
        JSONObject signedData = signed.optJSONObject("data");
        if (signedData == null) {
            throw new IllegalStateException("iGPSport 上传地址响应为空");
        }
        String signedUrl = signedData.optString("signedUrl", "");
        String ossId = signedData.optString("ossId", "");
        if (signedUrl.isEmpty() || ossId.isEmpty()) {
            throw new IllegalStateException("iGPSport 上传地址缺少 signedUrl 或 ossId");
        }

        Map<String, String> uploadHeaders = new HashMap<String, String>();
        // The signed URL upload is sent with an empty Content-Type.
        uploadHeaders.put("Content-Type", "");
        // The whole file is read into memory; the size check above limits how much.
        http.putBytes(signedUrl, readFile(fitFile), uploadHeaders);

        // The server gets the cleaned base name from uploadFileName and the storage id from the
        // signed-URL step.
        JSONObject payload = new JSONObject()
                .put("fileName", uploadFileName(fitFile))
                .put("ossName", ossId);
        JSONObject response = http.postJson(ROOT + "/service/web-gateway/web-analyze/activity/uploadByOss", payload, authHeaders());
        if (response.optInt("code", -1) != 0) {
            throw new IllegalStateException("iGPSport 上传入库失败: " + response.optString("message", response.toString()));
        }
    }

    /**
     * Builds a new map on each call, so a caller that changes it affects no other request.
     */
    private Map<String, String> authHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Bearer " + token);
        headers.put("Origin", "https://app.igpsport.cn");
        headers.put("Referer", "https://app.igpsport.cn/");
        return headers;
    }

    private void ensureLogin() {
        if (token == null || token.isEmpty()) {
            throw new IllegalStateException("iGPSport 未登录");
        }
    }

    /**
     * First looks in the title for 10 digits after an underscore and followed by an underscore or
     * the end, read as epoch seconds; "ride_1700000000" gives 1700000000000. Otherwise it turns
     * dots in startTime into hyphens and tries a full date-time, then a date alone, in the default
     * time zone. It returns 0 if neither pattern parses.
     */
    private static long parseIgpsportTime(JSONObject item) {
        String title = item.optString("title", "");
        Matcher m = Pattern.compile("_(\\d{10})(?:_|$)").matcher(title);
        if (m.find()) {
            return Long.parseLong(m.group(1)) * 1000L;
        }
        String raw = item.optString("startTime", "").replace('.', '-');
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat fmt = new SimpleDateFormat(pattern, Locale.US);
                fmt.setTimeZone(TimeZone.getDefault());
                return fmt.parse(raw).getTime();
            } catch (Exception ignored) {
            }
        }
        return 0L;
    }

    /**
     * Uses the id when the title is null or empty. Each run of characters other than ASCII
     * letters, digits, '.', '_' and '-' becomes one '_', so "Morning Ride!" becomes
     * "Morning_Ride_".
     */
    private static String safeFileName(String title, String fallback) {
        String value = title == null || title.isEmpty() ? fallback : title;
        return value.replaceAll("[^a-zA-Z0-9._-]+", "_");
    }

    /**
     * Drops the last extension only when the dot is not the first character, so ".fit" keeps its
     * whole name and becomes ".fit.fit". A blank base becomes "rennenia". Runs of slashes,
     * backslashes, colons, tabs and line breaks become '_', and the base is cut to 50 characters;
     * "a:b.fit" gives "a_b.fit".
     */
    private static String uploadFileName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        base = base.trim();
        if (base.isEmpty()) {
            base = "rennenia";
        }
        base = base.replaceAll("[/\\\\:\\r\\n\\t]+", "_");
        if (base.length() > 50) {
            base = base.substring(0, 50);
        }
        return base + ".fit";
    }

    /**
     * Copies the file in 8 KiB chunks until read returns -1.
     */
    private static byte[] readFile(File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
