/*
 * Shows the Garmin Connect sign-in site in a full-screen WebView and, after a page load finishes
 * on a Connect app URL, builds one Cookie header from three Garmin origins. A background thread
 * checks that header with GarminConnectClient.verifySession. On success, the UI thread stores the
 * cookies through CredentialStore, sets bound, and shows a dialog that finishes the activity. The
 * bound flag is read and set only on the UI thread, so page finishes that arrive after a
 * successful bind do nothing.
 */
package com.rennenia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rennenia.data.CredentialStore;
import com.rennenia.data.DiagnosticLogStore;
import com.rennenia.model.AuthState;
import com.rennenia.net.HttpJsonClient;
import com.rennenia.platform.GarminConnectClient;

import java.util.LinkedHashMap;
import java.util.Map;

public final class GarminLoginActivity extends Activity {
  private static final String LOGIN_URL =
      "https://connect.garmin.com/app/";

  private WebView webView;
  private boolean bound;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    DiagnosticLogStore.log(this, "garmin-auth", "activity created");

    webView = new WebView(this);
    webView.setLayoutParams(new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    WebSettings settings = webView.getSettings();
    // The later capture reads only what the WebView has put into the shared CookieManager,
    // including cookies from the other Garmin origins that collectCookies queries.
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(true);

    CookieManager cookieManager = CookieManager.getInstance();
    cookieManager.setAcceptCookie(true);
    cookieManager.setAcceptThirdPartyCookies(webView, true);

    webView.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning false lets the WebView follow every link and redirect itself, so each page of
        // the sign-in flow loads here and sets its cookies in this CookieManager.
        return false;
      }

      @Override public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Every finished load, including redirects, is a chance to capture, and maybeCapture
        // filters them.
        maybeCapture(url);
      }
    });

    setContentView(webView);
    webView.loadUrl(LOGIN_URL);
  }

  private void maybeCapture(String url) {
    // Pages outside the two Connect prefixes, and any load after a successful bind, are ignored.
    if (bound || url == null || !isConnectHome(url)) return;
    final String cookies = collectCookies();
    if (cookies.isEmpty()) {
      DiagnosticLogStore.log(this, "garmin-auth", "connect page reached but cookies empty");
      return;
    }
    DiagnosticLogStore.log(this, "garmin-auth", "candidate cookies length=" + cookies.length());

    // Verification makes a network call, so it runs off the UI thread. Several finished pages can
    // each start a thread before one of them succeeds.
    new Thread(() -> {
      String error = null;
      try {
        GarminConnectClient client =
            new GarminConnectClient(new HttpJsonClient(), new AuthState("", cookies, System.currentTimeMillis()));
        client.verifySession();
      } catch (Exception e) {
        // A verification exception without a message is logged with fixed fallback text, and the
        // user can keep browsing to trigger another attempt.
        error = e.getMessage() == null ? "验证失败" : e.getMessage();
      }
      String finalError = error;
      runOnUiThread(() -> {
        // This is checked again because an earlier thread may have bound while this one was still
        // verifying.
        if (bound) return;
        if (finalError == null) {
          bound = true;
          new CredentialStore(this).saveGarminAuth(cookies);
          DiagnosticLogStore.log(this, "garmin-auth", "saved garmin cookies");
          showBoundDialog();
        } else {
          DiagnosticLogStore.log(this, "garmin-auth", "verify failed error=" + finalError);
        }
      });
    }).start();
  }

  private String collectCookies() {
    // Insertion order keeps each name at its first position, but a later origin overwrites the
    // value: SESSION=a from connect and SESSION=b from sso give "SESSION=b".
    Map<String, String> merged = new LinkedHashMap<>();
    CookieManager manager = CookieManager.getInstance();
    String[] origins = new String[] {
        "https://connect.garmin.com",
        "https://connectapi.garmin.com",
        "https://sso.garmin.com"
    };
    for (String origin : origins) {
      String cookieHeader = manager.getCookie(origin);
      if (cookieHeader == null || cookieHeader.trim().isEmpty()) continue;
      for (String part : cookieHeader.split(";")) {
        String item = part.trim();
        int idx = item.indexOf('=');
        // Parts without '=' or with an empty name are dropped. The value keeps everything after
        // the first '=', so "a=b=c" stores name a with value "b=c".
        if (idx > 0) merged.put(item.substring(0, idx), item.substring(idx + 1));
      }
    }
    StringBuilder out = new StringBuilder();
    for (Map.Entry<String, String> entry : merged.entrySet()) {
      if (out.length() > 0) out.append("; ");
      out.append(entry.getKey()).append("=").append(entry.getValue());
    }
    return out.toString();
  }

  private static boolean isConnectHome(String url) {
    return url.startsWith("https://connect.garmin.com/app")
        || url.startsWith("https://connect.garmin.com/modern");
  }

  private void showBoundDialog() {
    new AlertDialog.Builder(this)
        .setTitle("Garmin Connect 已绑定")
        .setMessage("已读取到 Garmin Connect 授权，可以返回首页开始同步。")
        .setPositiveButton("知道了", (dialog, which) -> finish())
        .setOnCancelListener(dialog -> finish())
        .show();
  }
}
