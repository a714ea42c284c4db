/*
 * Logs the user out through the session store, reloads the observed session from that store, and
 * shows a short confirmation toast.
 */
package com.rennenia.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.rennenia.data.UserSession
import com.rennenia.data.UserSessionStore

internal class LogoutAction(
    private val userStore: UserSessionStore,
    private val context: Context,
    private val userSession: MutableState<UserSession>
) : () -> Unit {
    override fun invoke() {
        userStore.logout()
        // Re-reading the store keeps the in-memory session matching what the store holds after
        // logout.
        userSession.value = userStore.read()
        Toast.makeText(context, "已退出登录", Toast.LENGTH_SHORT).show()
    }
}
