package com.rennenia.ui

import com.rennenia.model.AuthState
import com.rennenia.net.HttpJsonClient
import com.rennenia.platform.GarminConnectClient

// Logs in, then checks the session and upload consent before handing back the auth.
internal fun garminLoginResult(
    trimmedName: String,
    currentPassword: String,
): Result<GarminConnectClient.GarminAuth> {
    // A throw from any step, including the checks after login, yields a failure and no auth.
    return runCatching {
        val auth = GarminConnectClient.login(trimmedName, currentPassword)
        val client = GarminConnectClient(
            HttpJsonClient(),
            AuthState(auth.accessToken, "", System.currentTimeMillis()),
        )
        client.verifySession()
        client.ensureUploadConsent()
        // Returned only once both checks have passed.
        auth
    }
}
