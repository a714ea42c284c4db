/*
 * Persists email and access token in private preferences and rebuilds a UserSession from them;
 * saveLogin and logout write or clear both keys together, and apply commits asynchronously.
 */
package com.rennenia.data

import android.content.Context

internal const val DEFAULT_BACKEND_URL = "https://sync.example"

class UserSessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("ride_sync_user_session", Context.MODE_PRIVATE)

    fun read(): UserSession {
        // Any stored backendUrl entry is deleted and never read, so every session uses
        // DEFAULT_BACKEND_URL.
        if (prefs.contains("backendUrl")) {
            prefs.edit().remove("backendUrl").apply()
        }
        return UserSession(
            email = prefs.getString("email", "").orEmpty(),
            accessToken = prefs.getString("accessToken", "").orEmpty(),
            backendUrl = DEFAULT_BACKEND_URL
        )
    }

    fun saveLogin(email: String, accessToken: String) {
        prefs.edit()
            .putString("email", email)
            .putString("accessToken", accessToken)
            .apply()
    }

    fun logout() {
        prefs.edit()
            .remove("email")
            .remove("accessToken")
            .apply()
    }
}
