/*
 * Holds a token, a cookie header and a save time, with null strings stored as "". isReady counts
 * the state as usable when either string is non-empty.
 */
package com.rennenia.model;

public final class AuthState {
    public final String token;
    public final String cookieHeader;
    public final long savedAtMillis;

    public AuthState(String token, String cookieHeader, long savedAtMillis) {
        this.token = token == null ? "" : token;
        this.cookieHeader = cookieHeader == null ? "" : cookieHeader;
        this.savedAtMillis = savedAtMillis;
    }

    public boolean isReady() {
        return !token.isEmpty() || !cookieHeader.isEmpty();
    }
}
