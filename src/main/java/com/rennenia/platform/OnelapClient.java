/*
 * Talks to a remote ride-record service over HTTP: it lists rides page by page, downloads one
 * ride's FIT file and uploads a FIT file. Each public method first checks the shared auth state.
 * Every request then carries headers built from that state's token and cookie. Only list requests
 * also carry a nonce, timestamp and MD5 signature computed over their JSON payload. A download
 * fetches the ride's detail JSON, searches it and the listed record's raw JSON for the best FIT
 * location, and writes the returned bytes to a file named after the ride's title.
 */
package com.rennenia.platform;

import android.util.Base64;

import com.rennenia.model.ActivityRecord;
import com.rennenia.model.AuthState;
import com.rennenia.net.HttpJsonClient;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OnelapClient {
    private static final String APP = "https://u.onelap.cn";
    private static final String SIGN_KEY = "ONELAP_SIGN_KEY_PLACEHOLDER";
    private static final String LIST = APP + "/api/otm/ride_record/list";
    private static final String DETAIL = APP + "/api/otm/ride_record/analysis/%s";
    private static final String DOWNLOAD = APP + "/api/otm/ride_record/analysis/fit_content/%s";
    private static final String UPLOAD = APP + "/api/otm/ride_record/upload/fit";

    private final HttpJsonClient http;
    private final AuthState auth;

    public OnelapClient(HttpJsonClient http, AuthState auth) {
        this.http = http;
        this.auth = auth;
    }

    /**
     * Requests pages of 20 records, starting at page 1 and going up to maxPages. It stops early on
     * a missing data object, an empty list, or when the reported page count or total shows the
     * last page was reached. For example, with total 45, page 3 gives 3*20 = 60 >= 45, so it stops
     * after three requests. If maxPages is 0 or less, no request is sent, but the auth check still
     * runs.
     */
    public List<ActivityRecord> listActivities(int maxPages) throws Exception {
        ensureAuth();
        List<ActivityRecord> out = new ArrayList<>();
        for (int page = 1; page <= maxPages; page++) {
            JSONObject payload = new JSONObject().put("page", page).put("limit", 20);
            Map<String, String> headers = signedHeaders(payload);
            JSONObject body = http.postJson(LIST, payload, headers);
            JSONObject data = body.optJSONObject("data");
            if (data == null) break;
            JSONArray list = data.optJSONArray("list");
            if (list == null || list.length() == 0) break;
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                // The id falls back through three field names and is "" when none is present.
                String id = firstNonEmpty(item.optString("_id", ""), item.optString("id", ""), item.optString("record_id", ""));
                // startAt is 0 when no known time field parses.
                long startAt = parseOnelapTime(item);
                double distance = item.optDouble("totalDistance", 0);
                // The title falls back to the raw start-time string and then to the id.
                String title = firstNonEmpty(item.optString("name", ""), item.optString("start_riding_time", ""), id);
                out.add(new ActivityRecord("onelap", id, title, startAt, distance, item));
            }
            // pages and total default to 0 when absent, which skips both checks below. The loop
            // then runs until maxPages or an empty list.
            int pages = data.optInt("pages", 0);
            int total = data.optInt("total", 0);
            if (pages > 0 && page >= pages) break;
            if (total > 0 && page * 20 >= total) break;
        }
        return out;
    }

    public File downloadFit(ActivityRecord activity, File outDir) throws Exception {
        ensureAuth();
        if (!outDir.exists() && !outDir.mkdirs()) {
            throw new IllegalStateException("无法创建目录: " + outDir);
        }

        // The detail body is passed before activity.raw. Because the candidate sort is stable, a
        // detail value wins over a raw value of equal priority.
        JSONObject detailBody = http.getJson(String.format(Locale.US, DETAIL, activity.id), baseHeaders());
        String fitKey = findFitUrl(detailBody, activity.raw);
        if (fitKey.isEmpty()) {
            throw new IllegalStateException("顽鹿活动没有找到 FIT 下载地址: " + activity.id);
        }

        // The download endpoint expects the FIT location Base64-encoded, then URL-encoded.
        String encoded = URLEncoder.encode(Base64.encodeToString(fitKey.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "UTF-8");
        byte[] bytes = http.getBytes(String.format(Locale.US, DOWNLOAD, encoded), baseHeaders());
        // An existing file with the same name is overwritten.
        File out = new File(outDir, safeFileName(activity.title, activity.id) + ".fit");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            fos.write(bytes);
        }
        return out;
    }

    public void uploadFit(File fitFile) throws Exception {
        ensureAuth();
        // Success requires the response's code to be exactly 200. A missing code defaults to -1
        // and is treated as a failure.
        JSONObject body = http.postMultipart(UPLOAD, "jilu0", fitFile, baseHeaders());
        int code = body.optInt("code", -1);
        if (code != 200) {
            throw new IllegalStateException("顽鹿上传失败: " + body.toString());
        }
    }

    private Map<String, String> signedHeaders(JSONObject obj) throws Exception {
        // The base headers are copied first, then the nonce, timestamp and sign headers are added
        // on top.
        Map<String, String> headers = new HashMap<>(baseHeaders());
        headers.putAll(signHeaders(obj));
        return headers;
    }

    private Map<String, String> baseHeaders() {
        Map<String, String> headers = new HashMap<>();
        // Authorization and Cookie are sent only when non-empty.
        if (!auth.token.isEmpty()) headers.put("Authorization", auth.token);
        headers.put("Origin", APP);
        headers.put("Referer", APP + "/analysis");
        if (!auth.cookieHeader.isEmpty()) headers.put("Cookie", auth.cookieHeader);
        return headers;
    }

    // Signature: MD5 over the sorted "key=value" pairs (payload plus nonce and timestamp), followed by the sign key.
    private static Map<String, String> signHeaders(JSONObject obj) throws Exception {
        String nonce = nonce();
        // The timestamp is in whole seconds, not milliseconds.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        Map<String, String> fields = new HashMap<>();
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = obj.opt(key);
            // Null and JSON-null fields are left out of the signed string. Nested objects or
            // arrays would enter it as their JSON text.
            if (value != null && value != JSONObject.NULL) {
                fields.put(key, String.valueOf(value));
            }
        }
        fields.put("nonce", nonce);
        fields.put("timestamp", timestamp);

        List<String> names = new ArrayList<>(fields.keySet());
        // Natural String order is case-sensitive, so uppercase names sort before lowercase ones.
        // For the list payload the string is "limit=20&nonce=…&page=1&timestamp=…&key=…".
        Collections.sort(names);
        StringBuilder raw = new StringBuilder();
        for (String name : names) {
            if (raw.length() > 0) raw.append("&");
            raw.append(name).append("=").append(fields.get(name));
        }
        raw.append("&key=").append(SIGN_KEY);
        String sign = md5(raw.toString());

        // The same nonce and timestamp that went into the hash are sent as headers, so the
        // receiver can rebuild the string.
        Map<String, String> headers = new HashMap<>();
        headers.put("nonce", nonce);
        headers.put("timestamp", timestamp);
        headers.put("sign", sign);
        return headers;
    }

    private static String md5(String value) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] out = digest.digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        // Formatter treats a negative Byte as unsigned, so each byte gives exactly two lowercase
        // hex digits, 32 characters in all.
        for (byte b : out) sb.append(String.format(Locale.US, "%02x", b));
        return sb.toString();
    }

    /**
     * Builds 16 characters drawn from the 62-character alphabet, using a fresh Random on every
     * call.
     */
    private static String nonce() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        Random r = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) sb.append(chars.charAt(r.nextInt(chars.length())));
        return sb.toString();
    }

    /**
     * Gathers candidates from every root and returns the first usable one after ordering by
     * priority, or "" when none qualifies.
     */
    private static String findFitUrl(Object... roots) {
        List<FitCandidate> out = new ArrayList<>();
        for (Object root : roots) collectFitCandidates(root, out);
        // List sorting is stable, so candidates of equal priority keep their discovery order.
        Collections.sort(out, (a, b) -> Integer.compare(a.priority, b.priority));
        for (FitCandidate candidate : out) {
            if (isUsableFitValue(candidate.value)) return candidate.value;
        }
        return "";
    }

    /**
     * Walks objects and arrays to any depth, matching key names without regard to case, so
     * "fitUrl" and "FIT_URL" both count. Priority 0 is for explicit FIT URL keys and 1 for FIT or
     * file key names. Priority 2 is for generic url/path names whose value already looks usable.
     */
    private static void collectFitCandidates(Object value, List<FitCandidate> out) {
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object item = obj.opt(key);
                String lower = key.toLowerCase(Locale.US);
                if (item instanceof String) {
                    String text = ((String) item).trim();
                    if (lower.equals("fiturl") || lower.equals("fit_url")) {
                        out.add(new FitCandidate(text, 0));
                    } else if (lower.equals("fit") || lower.equals("fitkey") || lower.equals("fit_key") || lower.equals("filekey") || lower.equals("file_key")) {
                        out.add(new FitCandidate(text, 1));
                    } else if ((lower.equals("url") || lower.equals("path") || lower.equals("fileurl") || lower.equals("file_url")) && isUsableFitValue(text)) {
                        out.add(new FitCandidate(text, 2));
                    }
                }
                // Every value is recursed into, including the values just recorded, so candidates
                // nested inside matched keys are also found.
                collectFitCandidates(item, out);
            }
        } else if (value instanceof JSONArray) {
            JSONArray arr = (JSONArray) value;
            for (int i = 0; i < arr.length(); i++) {
                collectFitCandidates(arr.opt(i), out);
            }
        }
    }

    private static final class FitCandidate {
        final String value;
        final int priority;

        FitCandidate(String value, int priority) {
            // A null value becomes "" and is therefore rejected later as unusable.
            this.value = value == null ? "" : value.trim();
            this.priority = priority;
        }
    }

    /**
     * Rejects empty text, text over 512 characters, and anything that starts like JSON or spans
     * lines. It accepts FIT markers, or any string of at least 8 characters from the allowed set.
     * For example, "abc12345" passes, while "my ride" fails because of the space.
     */
    private static boolean isUsableFitValue(String value) {
        if (value == null) return false;
        String text = value.trim();
        if (text.isEmpty() || text.length() > 512) return false;
        if (text.startsWith("{") || text.startsWith("[") || text.contains("\n")) return false;
        String lower = text.toLowerCase(Locale.US);
        return lower.endsWith(".fit")
                || lower.contains(".fit?")
                || lower.contains("/fit/")
                || lower.contains("fit_content")
                || lower.matches("[a-z0-9_./:=?&%-]{8,}");
    }

    private static long parseOnelapTime(JSONObject item) {
        // The keys are tried in this order, and the first one yielding a positive time wins.
        for (String key : new String[]{"start_riding_time", "startTime", "created_at", "updated_at", "date"}) {
            Object value = item.opt(key);
            long millis = parseTimeValue(value);
            if (millis > 0) return millis;
        }
        return 0L;
    }

    private static long parseTimeValue(Object value) {
        if (value instanceof Number) {
            // With the 100,000,000,000 threshold, 1,000 becomes 1,000,000 ms, while
            // 200,000,000,000 is kept as it is.
            long raw = ((Number) value).longValue();
            // Small numbers are treated as seconds, larger ones as milliseconds.
            return raw > 100_000_000_000L ? raw : raw * 1000L;
        }
        if (!(value instanceof String)) return 0L;
        String text = ((String) value).trim();
        String[] patterns = new String[]{
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd HH:mm",
                "yyyy-MM-dd"
        };
        // The patterns are tried from longest to shortest. A date-only string fails the first two
        // and matches the third. parse reads only a leading match, so trailing text is ignored.
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                // The text is read as device-local time.
                format.setTimeZone(TimeZone.getDefault());
                return format.parse(text).getTime();
            } catch (Exception ignored) {
            }
        }
        return 0L;
    }

    /**
     * Throws before any network call when auth is null or not ready.
     */
    private void ensureAuth() {
        if (auth == null || !auth.isReady()) {
            throw new IllegalStateException("顽鹿未登录，请先绑定顽鹿账号");
        }
    }

    private static String firstNonEmpty(String... values) {
        for (String value : values) if (value != null && !value.isEmpty()) return value;
        return "";
    }

    /**
     * Runs of characters outside ASCII letters, digits, dot, underscore and hyphen collapse into
     * one underscore. For example, "Morning Ride!" becomes "Morning_Ride_". A blank title or the
     * literal "null" falls back to the id.
     */
    private static String safeFileName(String value, String fallback) {
        String text = value == null ? "" : value.trim();
        if (text.isEmpty() || "null".equalsIgnoreCase(text)) text = fallback;
        return text.replaceAll("[^a-zA-Z0-9._-]+", "_");
    }
}
