/*
 * Each click builds a backend client and passes the reset request to runAuth along with the shared
 * busy, message and mode states.
 */
package com.rennenia.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.rennenia.data.UserSession
import com.rennenia.net.BackendAuthClient
import kotlinx.coroutines.CoroutineScope

/**
 * Click handler that asks the backend for a password-reset mail for the address currently in email.
 */
internal class PasswordResetMailAction(
    private val session: UserSession,
    private val email: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val context: Context,
    private val mode: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // Built on every click, so it always uses the current session.backendUrl.
        val client = BackendAuthClient(session.backendUrl)
        // The block reads and trims the email only when it runs, so it sends the latest value
        // without surrounding spaces.
        runAuth(
            scope = scope,
            busy = busy,
            message = message,
            context = context,
            mode = mode,
            block = { client.forgotPassword(email.value.trim()) },
        )
    }
}
