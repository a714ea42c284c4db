package com.rennenia.ui

import androidx.compose.runtime.MutableState
import com.rennenia.net.BackendAuthClient
import com.rennenia.net.LoginResult

// Registers the account first, then logs in with the same credentials.
internal suspend fun registerAndLogin(
    client: BackendAuthClient,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
): LoginResult {
    // The register result is discarded; login runs whenever register returns without throwing.
    client.register(
        emailState.value.trim(),
        passwordState.value,
    )
    // The fields are read again after register suspends, so login
    // sends their values at that moment.
    return client.login(
        emailState.value.trim(),
        passwordState.value,
    )
}
