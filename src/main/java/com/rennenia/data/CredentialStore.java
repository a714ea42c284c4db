/*
 * Stores each service's login details and tokens in one private SharedPreferences file, with every
 * value under its own dotted key prefix. Each save method writes its group of keys through a
 * single editor and apply(), so the group is committed together in the background. Getters return
 * "" or 0 when a key is absent. The has* checks build on those getters: username/password logins
 * need both strings non-empty and a positive verifiedAt stamp, while the onelap and garmin token
 * entries defer to AuthState.isReady.
 */
package com.rennenia.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.rennenia.model.AuthState;

public final class CredentialStore {
    /**
     * Name of the preferences file; renaming it leaves every stored value in the old file, unread.
     */
    private static final String PREFS = "ride_sync_credentials";
    private final SharedPreferences prefs;

    public CredentialStore(Context context) {
        // MODE_PRIVATE limits the file to this app.
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A null username or password is stored as "", so hasIgpsportLogin reports false. verifiedAt
     * is stamped with the current clock on every save, even when the strings are empty.
     */
    public void saveIgpsportLogin(String username, String password) {
        prefs.edit()
                .putString("igpsport.username", username == null ? "" : username)
                .putString("igpsport.password", password == null ? "" : password)
                .putLong("igpsport.verifiedAt", System.currentTimeMillis())
                .apply();
    }

    /**
     * Same key pattern as the igpsport login, under the xingzhe prefix.
     */
    public void saveXingzheLogin(String username, String password) {
        prefs.edit()
                .putString("xingzhe.username", username == null ? "" : username)
                .putString("xingzhe.password", password == null ? "" : password)
                .putLong("xingzhe.verifiedAt", System.currentTimeMillis())
                .apply();
    }

    /**
     * Same key pattern as the igpsport login, under the blackbird prefix.
     */
    public void saveBlackbirdLogin(String username, String password) {
        prefs.edit()
                .putString("blackbird.username", username == null ? "" : username)
                .putString("blackbird.password", password == null ? "" : password)
                .putLong("blackbird.verifiedAt", System.currentTimeMillis())
                .apply();
    }

    public String igpsportUsername() {
        return prefs.getString("igpsport.username", "");
    }

    public String igpsportPassword() {
        return prefs.getString("igpsport.password", "");
    }

    public String xingzheUsername() {
        return prefs.getString("xingzhe.username", "");
    }

    public String xingzhePassword() {
        return prefs.getString("xingzhe.password", "");
    }

    public String blackbirdUsername() {
        return prefs.getString("blackbird.username", "");
    }

    public String blackbirdPassword() {
        return prefs.getString("blackbird.password", "");
    }

    /**
     * The garmin username and password are written only by saveGarminLogin.
     */
    public String garminUsername() {
        return prefs.getString("garmin.connect.username", "");
    }

    public String garminPassword() {
        return prefs.getString("garmin.connect.password", "");
    }

    public long igpsportVerifiedAt() {
        return prefs.getLong("igpsport.verifiedAt", 0);
    }

    public long xingzheVerifiedAt() {
        return prefs.getLong("xingzhe.verifiedAt", 0);
    }

    public long blackbirdVerifiedAt() {
        return prefs.getLong("blackbird.verifiedAt", 0);
    }

    public long garminVerifiedAt() {
        return prefs.getLong("garmin.connect.verifiedAt", 0);
    }

    /**
     * Writes the AuthState fields unchanged; its constructor has already replaced nulls with "".
     * auth itself must not be null. The saved time comes from the caller, not from the clock.
     */
    public void saveOnelapAuth(AuthState auth) {
        prefs.edit()
                .putString("onelap.token", auth.token)
                .putString("onelap.cookies", auth.cookieHeader)
                .putLong("onelap.savedAt", auth.savedAtMillis)
                .apply();
    }

    /**
     * Refreshes savedAt but leaves verifiedAt unchanged; garminAuth later takes the newer of the
     * two. It also removes the unprefixed garmin.cookies and garmin.savedAt keys, which no getter
     * here reads.
     */
    public void saveGarminAuth(String cookieHeader) {
        prefs.edit()
                .putString("garmin.connect.cookies", cookieHeader == null ? "" : cookieHeader)
                .putLong("garmin.connect.savedAt", System.currentTimeMillis())
                .remove("garmin.cookies")
                .remove("garmin.savedAt")
                .apply();
    }

    /**
     * Removes garmin.connect.cookies, so after this call garminAuth is ready only if accessToken
     * is non-empty. Both time stamps get the same value.
     */
    public void saveGarminLogin(
            String username,
            String password,
            String accessToken,
            String refreshToken,
            String clientId) {
        long now = System.currentTimeMillis();
        prefs.edit()
                .putString("garmin.connect.username", username == null ? "" : username)
                .putString("garmin.connect.password", password == null ? "" : password)
                .putString("garmin.connect.accessToken", accessToken == null ? "" : accessToken)
                .putString("garmin.connect.refreshToken", refreshToken == null ? "" : refreshToken)
                .putString("garmin.connect.clientId", clientId == null ? "" : clientId)
                .putLong("garmin.connect.verifiedAt", now)
                .putLong("garmin.connect.savedAt", now)
                .remove("garmin.connect.cookies")
                .remove("garmin.cookies")
                .remove("garmin.savedAt")
                .apply();
    }

    /**
     * When nothing is saved, this yields "" for both strings and 0 for the time, which isReady
     * treats as not ready.
     */
    public AuthState onelapAuth() {
        return new AuthState(
                prefs.getString("onelap.token", ""),
                prefs.getString("onelap.cookies", ""),
                prefs.getLong("onelap.savedAt", 0));
    }

    public AuthState garminAuth() {
        String cookies = prefs.getString("garmin.connect.cookies", "");
        String token = prefs.getString("garmin.connect.accessToken", "");
        // Uses the later stamp. For example, verifiedAt 1000 followed by a saveGarminAuth that
        // writes savedAt 5000 gives 5000.
        long savedAt = Math.max(prefs.getLong("garmin.connect.verifiedAt", 0), prefs.getLong("garmin.connect.savedAt", 0));
        return new AuthState(token, cookies, savedAt);
    }

    /**
     * Fails if any of the three values is missing, including after clearIgpsportLogin.
     */
    public boolean hasIgpsportLogin() {
        return !igpsportUsername().isEmpty() && !igpsportPassword().isEmpty() && igpsportVerifiedAt() > 0;
    }

    public boolean hasXingzheLogin() {
        return !xingzheUsername().isEmpty() && !xingzhePassword().isEmpty() && xingzheVerifiedAt() > 0;
    }

    public boolean hasBlackbirdLogin() {
        return !blackbirdUsername().isEmpty() && !blackbirdPassword().isEmpty() && blackbirdVerifiedAt() > 0;
    }

    /**
     * True when either the token or the cookie string is non-empty.
     */
    public boolean hasOnelapAuth() {
        return onelapAuth().isReady();
    }

    public boolean hasGarminAuth() {
        return garminAuth().isReady();
    }

    /**
     * Each clear method removes exactly the keys its matching save method writes. clearGarminAuth
     * also removes the two unprefixed garmin keys.
     */
    public void clearIgpsportLogin() {
        prefs.edit()
                .remove("igpsport.username")
                .remove("igpsport.password")
                .remove("igpsport.verifiedAt")
                .apply();
    }

    public void clearXingzheLogin() {
        prefs.edit()
                .remove("xingzhe.username")
                .remove("xingzhe.password")
                .remove("xingzhe.verifiedAt")
                .apply();
    }

    public void clearBlackbirdLogin() {
        prefs.edit()
                .remove("blackbird.username")
                .remove("blackbird.password")
                .remove("blackbird.verifiedAt")
                .apply();
    }

    public void clearOnelapAuth() {
        prefs.edit()
                .remove("onelap.token")
                .remove("onelap.cookies")
                .remove("onelap.savedAt")
                .apply();
    }

    public void clearGarminAuth() {
        prefs.edit()
                .remove("garmin.connect.username")
                .remove("garmin.connect.password")
                .remove("garmin.connect.accessToken")
                .remove("garmin.connect.refreshToken")
                .remove("garmin.connect.clientId")
                .remove("garmin.connect.verifiedAt")
                .remove("garmin.connect.cookies")
                .remove("garmin.connect.savedAt")
                .remove("garmin.cookies")
                .remove("garmin.savedAt")
                .apply();
    }
}
