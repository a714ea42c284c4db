/*
 * Hosts the Onelap sign-in in a WebView and captures an auth token in three ways. It reads tk,
 * token or access_token query parameters on u.onelap.cn navigations. It reads headers of onelap.cn
 * resource requests. It runs a script at page finish, and again after 1.2 s and 3 s, that dumps
 * cookies and web storage. Every path ends in saveAuth, which cleans the token, pairs it with
 * cookies from three Onelap hosts, stores one AuthState guarded by savedAuth, and shows a dialog
 * that finishes the activity. Logged URLs, headers and storage pass through summarizers that show
 * lengths, names and an 8-hex-digit SHA-256 prefix instead of values.
 */
package com.rennenia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.rennenia.data.CredentialStore;
import com.rennenia.data.DiagnosticLogStore;
import com.rennenia.model.AuthState;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OnelapLoginActivity extends Activity {
  private static final String ONELAP_APP_ORIGIN = "https://u.onelap.cn";
  private static final String ONELAP_RECORD_PAGE = ONELAP_APP_ORIGIN + "/recordPage";
  private static final String ONELAP_LOGIN_URL =
      "https://www.onelap.cn/login.html?url=aHR0cHM6Ly91Lm9uZWxhcC5jbg==&token=1&type=otm";
  /**
   * Matches three base64url segments separated by dots, the first starting with eyJ.
   */
  private static final Pattern JWT_PATTERN = Pattern.compile(
      "eyJ[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+");
  /**
   * Case-insensitive name, then any run of quotes, whitespace, colons or equals signs, then a
   * value of at least 20 characters from [A-Za-z0-9._-]. An optional "Bearer " prefix is kept in
   * group 1, so tk":"abcdefghij0123456789 captures the 20-character value.
   */
  private static final Pattern NAMED_TOKEN_PATTERN = Pattern.compile(
      "(?i)(?:token|access_token|authorization|auth|jwt|tk)[\"'\\s:=]+((?:Bearer\\s+)?[A-Za-z0-9._-]{20,})");

  private WebView webView;
  /**
   * Volatile because shouldInterceptRequest runs on a WebView worker thread and reads this flag
   * while the UI thread sets it.
   */
  private volatile boolean savedAuth;
  /**
   * Ensures the record page is force-loaded at most once, so a logged-in page with no auth data
   * cannot cause reload loops.
   */
  private boolean openedAnalysis;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    DiagnosticLogStore.log(this, "onelap-auth", "activity created");
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    webView = new WebView(this);
    root.addView(webView, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(root);

    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    CookieManager.getInstance().setAcceptCookie(true);
    DiagnosticLogStore.log(this, "onelap-auth", "webview configured domStorage=true cookies=true");

    webView.setWebViewClient(new WebViewClient() {
      @Override public WebResourceResponse shouldInterceptRequest(
          WebView view, WebResourceRequest request) {
        // This is called for each resource request, off the UI thread. It only inspects the
        // request; the super call leaves loading to the WebView.
        captureAuthFromRequest(request);
        return super.shouldInterceptRequest(view, request);
      }

      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (request != null && request.getUrl() != null) {
          DiagnosticLogStore.log(OnelapLoginActivity.this, "onelap-nav",
              "override " + safeUrl(request.getUrl().toString()));
          captureTokenFromUrl(request.getUrl().toString());
        }
        return false;
      }

      @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        DiagnosticLogStore.log(OnelapLoginActivity.this, "onelap-nav", "started " + safeUrl(url));
        captureTokenFromUrl(url);
      }

      @Override public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        DiagnosticLogStore.log(OnelapLoginActivity.this, "onelap-nav", "finished " + safeUrl(url));
        // When the URL itself carries a token it has been saved, and the storage script is
        // skipped.
        if (captureTokenFromUrl(url)) return;
        captureAuth(url, false);
        // The delayed runs read view.getUrl() when they fire, not the finished URL, and give the
        // page's scripts time to write storage or cookies.
        view.postDelayed(() -> captureAuth(view.getUrl(), false), 1200);
        view.postDelayed(() -> captureAuth(view.getUrl(), false), 3000);
      }
    });
    webView.loadUrl(ONELAP_LOGIN_URL);
  }

  /**
   * Releases the WebView. Delayed captures still queued then find webView null and do nothing.
   */
  @Override protected void onDestroy() {
    if (webView != null) {
      webView.destroy();
      webView = null;
    }
    super.onDestroy();
  }

  /**
   * The manual flag only appears in the log; every call shown passes false.
   */
  private void captureAuth(String url, boolean manual) {
    if (savedAuth || webView == null) return;
    DiagnosticLogStore.log(this, "onelap-auth", "captureAuth manual=" + manual + " url=" + safeUrl(url));
    // Returns the page's cookies, localStorage and sessionStorage as one JSON object.
    String script = "(function(){"
        + "var all={url:location.href,host:location.host};"
        + "try{all.cookie=document.cookie||'';}catch(e){}"
        + "try{for(var i=0;i<localStorage.length;i++){var k=localStorage.key(i);all['ls_'+k]=localStorage.getItem(k);}}catch(e){}"
        + "try{for(var j=0;j<sessionStorage.length;j++){var s=sessionStorage.key(j);all['ss_'+s]=sessionStorage.getItem(s);}}catch(e){}"
        + "return JSON.stringify(all);"
        + "})()";
    // The callback receives the script's return value JSON-encoded, so the JSON text arrives
    // wrapped in quotes with its own quotes escaped; decodeJsText removes that layer.
    webView.evaluateJavascript(script, value -> {
      // The callback arrives later, by which time another path may already have saved, or the
      // activity been destroyed.
      if (savedAuth || webView == null) return;
      String token = parseToken(value);
      String cookies = joinCookies();
      DiagnosticLogStore.log(this, "onelap-auth", "js result token=" + tokenSummary(token)
          + " cookies=" + cookieSummary(cookies) + " storage=" + storageSummary(value));
      // If storage has no token, the joined cookie header is searched with the same rules, for
      // example a tk=... cookie.
      if (token.isEmpty()) token = parseToken(cookies);
      if (token.isEmpty() && cookies.isEmpty()) {
        // With nothing at all, a URL that looks signed in triggers one load of the record page,
        // whose requests and storage can then be captured by the other paths.
        if (looksLoggedIn(url) && !openedAnalysis) {
          openedAnalysis = true;
          DiagnosticLogStore.log(this, "onelap-auth", "looks logged in without auth, loading record page");
          webView.loadUrl(ONELAP_RECORD_PAGE);
        }
        return;
      }
      // Cookies alone are never saved; a token is required.
      if (token.isEmpty()) {
        DiagnosticLogStore.log(this, "onelap-auth", "cookies present but token absent; wait for tk/localStorage token");
        return;
      }
      saveAuth(token, cookies);
    });
  }

  private void captureAuthFromRequest(WebResourceRequest request) {
    if (savedAuth || request == null || request.getUrl() == null) return;
    String url = request.getUrl().toString();
    // Only requests to onelap.cn hosts are inspected, and only /api/ calls or requests carrying a
    // token are logged.
    if (!url.contains("onelap.cn")) return;
    Map<String, String> headers = request.getRequestHeaders();
    // header() also falls back to case-insensitive and substring key matches, so the first name
    // here usually decides, and a key such as x-token can satisfy "token".
    String token = firstNonEmpty(
        header(headers, "Authorization"),
        header(headers, "authorization"),
        header(headers, "X-Authorization"),
        header(headers, "token"),
        header(headers, "tk"));
    // As a last resort, the map's toString form, such as {tk=...}, is scanned with the named and
    // JWT patterns.
    if (token.isEmpty()) token = parseToken(headers == null ? "" : headers.toString());
    if (url.contains("/api/") || !token.isEmpty()) {
      DiagnosticLogStore.log(this, "onelap-request", "request " + safeUrl(url)
          + " headers=" + headerSummary(headers)
          + " token=" + tokenSummary(token));
    }
    // Empty cookies here make saveAuthFromAnyThread fill them from joinCookies on the UI thread.
    if (!token.isEmpty()) saveAuthFromAnyThread(token, "");
  }

  private boolean captureTokenFromUrl(String url) {
    // Returns true whenever a non-empty parameter was passed on, even if saveAuth then drops it or
    // has already saved.
    if (url == null || !url.contains("u.onelap.cn")) return false;
    Uri uri = Uri.parse(url);
    String token = firstNonEmpty(
        uri.getQueryParameter("tk"),
        uri.getQueryParameter("token"),
        uri.getQueryParameter("access_token"));
    if (token.isEmpty()) return false;
    DiagnosticLogStore.log(this, "onelap-auth", "token from url " + safeUrl(url) + " " + tokenSummary(token));
    saveToken(token);
    return true;
  }

  private void saveToken(String token) {
    saveAuth(token, joinCookies());
  }

  private void saveAuthFromAnyThread(String token, String cookies) {
    // saveAuth and CookieManager reads run on the UI thread. The given cookies win unless empty.
    runOnUiThread(() -> saveAuth(token, firstNonEmpty(cookies, joinCookies())));
  }

  private void saveAuth(String token, String cookies) {
    // After the first save, every capture path stops here.
    if (savedAuth) return;
    String cleanedToken = cleanToken(token);
    String cookieText = cookies == null ? "" : cookies.trim();
    if (cleanedToken.isEmpty()) {
      DiagnosticLogStore.log(this, "onelap-auth", "ignore auth without token cookies="
          + cookieSummary(cookieText));
      return;
    }
    // The flag is set before storing and showing the dialog, so any re-entry returns at the check
    // above.
    savedAuth = true;
    new CredentialStore(this).saveOnelapAuth(new AuthState(
        cleanedToken, cookieText, System.currentTimeMillis()));
    DiagnosticLogStore.log(this, "onelap-auth", "saved auth token=" + tokenSummary(cleanedToken)
        + " cookies=" + cookieSummary(cookieText));
    showBoundDialog();
  }

  private void showBoundDialog() {
    // If the activity is already going away, the auth stays saved and only the dialog is skipped.
    if (isFinishing() || isDestroyed()) return;
    new AlertDialog.Builder(this)
        .setTitle("顽鹿已绑定")
        .setMessage("已读取到顽鹿授权，可以返回首页开始同步。")
        .setPositiveButton("知道了", (dialog, which) -> {
          DiagnosticLogStore.log(this, "onelap-auth", "finish activity after bound dialog");
          finish();
        })
        .setCancelable(false)
        .show();
  }

  /**
   * Tries three sources in order: quoted JSON markers, whose values must exceed 12 characters;
   * then the named pattern; then a bare JWT. Storage keys carry ls_ or ss_ prefixes, so
   * "ls_tk":"…" misses the "tk" marker, because no quote comes right before tk. It is then caught
   * by the named pattern if its value has at least 20 characters.
   */
  private static String parseToken(String jsValue) {
    String text = decodeJsText(jsValue);
    if (text.isEmpty()) return "";
    String[] markers = new String[] {
      "\"token\":\"", "\"access_token\":\"", "\"Authorization\":\"",
      "\"authorization\":\"", "\"auth\":\"", "\"jwt\":\"", "\"tk\":\""
    };
    for (String key : markers) {
      String token = findValueAfter(text, key);
      if (!token.isEmpty() && token.length() > 12) return token;
    }
    Matcher named = NAMED_TOKEN_PATTERN.matcher(text);
    if (named.find()) return cleanToken(named.group(1));
    Matcher matcher = JWT_PATTERN.matcher(text);
    if (matcher.find()) return matcher.group();
    return "";
  }

  private static String findValueAfter(String text, String marker) {
    int idx = text.indexOf(marker);
    if (idx < 0) return "";
    int start = idx + marker.length();
    // The value runs up to the next double quote, and end equal to start means an empty value,
    // which yields "".
    int end = text.indexOf("\"", start);
    if (end <= start) return "";
    return unescapeJsonString(text.substring(start, end));
  }

  /**
   * Used for the outer quoting added by evaluateJavascript; it unescapes quotes before
   * backslashes, while unescapeJsonString handles slashes before backslashes.
   */
  private static String unescapeJsString(String text) {
    return text.replace("\\\"", "\"").replace("\\\\", "\\").replace("\\/", "/");
  }

  private static String unescapeJsonString(String text) {
    return text.replace("\\\"", "\"").replace("\\/", "/").replace("\\\\", "\\");
  }

  private static String urlDecodeLenient(String text) {
    // Text without '%' is returned as is, so '+' survives. A decode failure, such as a bad %
    // escape, also returns the input unchanged.
    if (text == null || !text.contains("%")) return text == null ? "" : text;
    try {
      return URLDecoder.decode(text, StandardCharsets.UTF_8.name());
    } catch (Exception ignored) {
      return text;
    }
  }

  /**
   * Example: "Bearer abc"; loses the leading quote, then the trailing semicolon and quote, giving
   * Bearer abc with the prefix kept.
   */
  private static String cleanToken(String value) {
    if (value == null) return "";
    String token = urlDecodeLenient(value).trim();
    while (token.startsWith("\"") || token.startsWith("'")) token = token.substring(1).trim();
    while (token.endsWith("\"") || token.endsWith("'") || token.endsWith(";") || token.endsWith(",")) {
      token = token.substring(0, token.length() - 1).trim();
    }
    return token;
  }

  private static boolean looksLoggedIn(String url) {
    if (url == null) return false;
    // Any u.onelap.cn URL without "login" counts, as does any URL containing one of the listed
    // path fragments.
    return (url.contains("u.onelap.cn") && !url.contains("login"))
        || url.contains("/analysisPage")
        || url.contains("/recordPage")
        || url.contains("/calendar")
        || url.contains("/home")
        || url.contains("/user");
  }

  private static String firstNonEmpty(String... values) {
    for (String value : values) {
      if (value != null && !value.isEmpty()) return value;
    }
    return "";
  }

  /**
   * Lookup order: exact key, then case-insensitive equality, then any key containing the
   * lower-cased name. A null value found by the later steps returns "".
   */
  private static String header(Map<String, String> headers, String name) {
    if (headers == null || name == null) return "";
    String direct = headers.get(name);
    if (direct != null && !direct.isEmpty()) return direct;
    for (Map.Entry<String, String> entry : headers.entrySet()) {
      if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)) {
        return entry.getValue() == null ? "" : entry.getValue();
      }
    }
    String lowerName = name.toLowerCase(Locale.US);
    for (Map.Entry<String, String> entry : headers.entrySet()) {
      String key = entry.getKey() == null ? "" : entry.getKey().toLowerCase(Locale.US);
      if (key.contains(lowerName)) {
        return entry.getValue() == null ? "" : entry.getValue();
      }
    }
    return "";
  }

  /**
   * Rebuilds scheme, host and path (port and fragment are dropped), then lists query names sorted,
   * with values replaced by redactedValue. If parsing throws, a regex masks common token
   * parameters instead.
   */
  private static String safeUrl(String url) {
    if (url == null || url.isEmpty()) return "";
    try {
      Uri uri = Uri.parse(url);
      StringBuilder out = new StringBuilder();
      if (uri.getScheme() != null) out.append(uri.getScheme()).append("://");
      if (uri.getHost() != null) out.append(uri.getHost());
      if (uri.getPath() != null) out.append(uri.getPath());
      if (uri.getQueryParameterNames() == null || uri.getQueryParameterNames().isEmpty()) return out.toString();
      List<String> names = new ArrayList<>(uri.getQueryParameterNames());
      Collections.sort(names);
      out.append("?");
      for (int i = 0; i < names.size(); i++) {
        if (i > 0) out.append("&");
        String name = names.get(i);
        String value = uri.getQueryParameter(name);
        out.append(name).append("=").append(redactedValue(name, value));
      }
      return out.toString();
    } catch (Exception ignored) {
      return url.replaceAll("(?i)(tk|token|access_token|refresh_token)=([^&\\s]+)", "$1=<redacted>");
    }
  }

  private static String redactedValue(String name, String value) {
    if (value == null) return "<null>";
    String lower = name == null ? "" : name.toLowerCase(Locale.US);
    // Token-like parameters get a hashed summary; all others log only their length.
    if (lower.contains("token") || lower.equals("tk")) return tokenSummary(value);
    return "<len=" + value.length() + ">";
  }

  /**
   * Summarizes at most 24 string-valued "key":"value" pairs. Numbers, nested objects and empty
   * keys are not matched, and if none match, only the text length is given.
   */
  private static String storageSummary(String jsValue) {
    String text = decodeJsText(jsValue);
    if (text.isEmpty()) return "empty";
    List<String> entries = new ArrayList<>();
    Matcher matcher = Pattern.compile("\"([^\"]+)\":\"([^\"]*)\"").matcher(text);
    while (matcher.find() && entries.size() < 24) {
      String key = unescapeJsonString(matcher.group(1));
      String value = unescapeJsonString(matcher.group(2));
      String lower = key.toLowerCase(Locale.US);
      if (lower.contains("token") || lower.equals("tk") || lower.contains("auth")) {
        entries.add(key + "=" + tokenSummary(value));
      } else if (lower.contains("cookie")) {
        entries.add(key + "=" + cookieSummary(value));
      } else {
        entries.add(key + "=<len=" + value.length() + ">");
      }
    }
    return entries.isEmpty() ? "no-json-pairs len=" + text.length() : entries.toString();
  }

  private static String headerSummary(Map<String, String> headers) {
    if (headers == null || headers.isEmpty()) return "empty";
    List<String> entries = new ArrayList<>();
    for (Map.Entry<String, String> entry : headers.entrySet()) {
      String key = entry.getKey() == null ? "" : entry.getKey();
      String value = entry.getValue() == null ? "" : entry.getValue();
      String lower = key.toLowerCase(Locale.US);
      if (lower.contains("authorization") || lower.equals("token") || lower.equals("tk")) {
        entries.add(key + "=" + tokenSummary(value));
      } else if (lower.contains("cookie")) {
        entries.add(key + "=" + cookieSummary(value));
      } else {
        entries.add(key + "=<len=" + value.length() + ">");
      }
    }
    Collections.sort(entries);
    return entries.toString();
  }

  /**
   * Lists up to 20 cookie names, sorted, plus the total header length; values never appear.
   */
  private static String cookieSummary(String cookies) {
    if (cookies == null || cookies.trim().isEmpty()) return "none";
    List<String> names = new ArrayList<>();
    for (String part : cookies.split(";")) {
      String trimmed = part.trim();
      if (trimmed.isEmpty()) continue;
      int eq = trimmed.indexOf('=');
      names.add(eq > 0 ? trimmed.substring(0, eq) : trimmed);
      if (names.size() >= 20) break;
    }
    Collections.sort(names);
    return "names=" + names + " totalLen=" + cookies.length();
  }

  /**
   * Identical tokens give the same length and hash prefix, so different log lines can be matched
   * without showing the token.
   */
  private static String tokenSummary(String token) {
    String cleaned = cleanToken(token);
    if (cleaned.isEmpty()) return "absent";
    return "present(len=" + cleaned.length() + ",sha8=" + sha8(cleaned) + ")";
  }

  /**
   * Hex of the first 4 SHA-256 bytes, which is always 8 characters. If the digest is unavailable,
   * "unknown" is returned.
   */
  private static String sha8(String value) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
      StringBuilder out = new StringBuilder();
      for (int i = 0; i < Math.min(4, bytes.length); i++) {
        // With a Byte argument, %02x prints the unsigned value, so a negative byte gives two
        // digits, for example ff.
        out.append(String.format(Locale.US, "%02x", bytes[i]));
      }
      return out.toString();
    } catch (Exception e) {
      return "unknown";
    }
  }

  private static String decodeJsText(String jsValue) {
    // Values shorter than four characters, such as an empty quoted string "", count as empty. The
    // literal null from evaluateJavascript passes through as the text null.
    if (jsValue == null || jsValue.length() < 4) return "";
    String text = jsValue;
    // First removes the outer quote layer, then unescapes once more and URL-decodes, so both
    // JSON-encoded storage values and percent-encoded tokens become searchable.
    if (text.startsWith("\"") && text.endsWith("\"")) {
      text = unescapeJsString(text.substring(1, text.length() - 1));
    }
    return urlDecodeLenient(unescapeJsonString(text));
  }

  private static String joinCookies() {
    StringBuilder out = new StringBuilder();
    // Headers are concatenated without merging, so a cookie visible on several of these hosts
    // appears once per host.
    String[] hosts = new String[] { ONELAP_APP_ORIGIN, "https://www.onelap.cn", "https://onelap.cn" };
    for (String host : hosts) {
      String cookies = CookieManager.getInstance().getCookie(host);
      if (cookies != null && !cookies.isEmpty()) {
        if (out.length() > 0) out.append("; ");
        out.append(cookies);
      }
    }
    return out.toString();
  }
}
