/*
 * Supplies the auth form's callbacks, labels and button text, and the submit flow. submitAuth
 * picks the backend call from mode and hands it to runAuth, which allows one request at a time and
 * logs each outcome, with the mode, to the diagnostic log. Login and registration report the new
 * email and token through onLoggedIn.
 */
package com.rennenia.ui

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rennenia.data.DiagnosticLogStore
import com.rennenia.data.UserSession
import com.rennenia.net.BackendAuthClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun selectLoginMode(mode: MutableState<Int>) = AuthScreenSetLoginMode(mode).invoke()

internal fun selectRegisterMode(mode: MutableState<Int>) = AuthScreenSetRegisterMode(mode).invoke()

internal fun selectResetMode(mode: MutableState<Int>) = AuthScreenSetResetMode(mode).invoke()

internal fun updateEmail(state: MutableState<String>): (String) -> Unit = AuthScreenSetEmail(state)

internal fun updatePassword(state: MutableState<String>): (String) -> Unit = AuthScreenSetPassword(state)

internal fun updateResetToken(state: MutableState<String>): (String) -> Unit = AuthScreenSetResetToken(state)

internal fun updateNewPassword(state: MutableState<String>): (String) -> Unit = AuthScreenSetNewPassword(state)

internal fun emailLabel(): @Composable () -> Unit = { Text("邮箱") }

internal fun passwordLabel(): @Composable () -> Unit = { Text("密码") }

internal fun resetTokenLabel(): @Composable () -> Unit = { Text("重置令牌") }

internal fun newPasswordLabel(): @Composable () -> Unit = { Text("新密码") }

@Composable
internal fun authSubmitContent(busy: MutableState<Boolean>, mode: MutableState<Int>) {
    Text(
        when {
            busy.value -> "处理中..."
            mode.value == 1 -> "注册并登录"
            mode.value == 2 -> "重置密码"
            else -> "登录"
        }
    )
}

@Composable
internal fun secondaryButtonContent() {
    Text("发送重置邮件")
}

/**
 * mode 0 logs in, mode 1 registers and then logs in, mode 2 resets the password with the mailed
 * token.
 */
internal fun submitAuth(
    session: UserSession,
    context: Context,
    scope: CoroutineScope,
    mode: MutableState<Int>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    onLoggedIn: (String, String) -> Unit,
    email: MutableState<String>,
    password: MutableState<String>,
    resetToken: MutableState<String>,
    newPassword: MutableState<String>,
): () -> Unit = {
    val client = BackendAuthClient(session.backendUrl)
    runAuth(scope, busy, message, context, mode) {
        when (mode.value) {
            // A reset only shows the server's returned text and does not log in; the token is
            // trimmed but the new password is sent as typed.
            2 -> client.resetPassword(resetToken.value.trim(), newPassword.value)
            else -> {
                val result = if (mode.value == 1) {
                    registerAndLogin(client, email, password)
                } else {
                    // Only the email is trimmed; the password is sent as typed.
                    client.login(email.value.trim(), password.value)
                }
                // The caller's onLoggedIn saves the login and sets Compose state, so it is moved
                // to the main thread; the block then returns the fixed success text.
                withContext(Dispatchers.Main) { onLoggedIn(result.email, result.accessToken) }
                "登录成功"
            }
        }
    }
}

internal fun requestPasswordReset(
    session: UserSession,
    email: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    context: Context,
    mode: MutableState<Int>,
): () -> Unit = PasswordResetMailAction(session, email, scope, busy, message, context, mode)

/**
 * Runs the block off the main thread; busy while it runs, then message shows its result or error.
 */
internal fun runAuth(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    context: Context,
    mode: MutableState<Int>,
    block: suspend () -> String,
) {
    // A second tap while a request runs is dropped, so only one request runs per busy period.
    if (busy.value) return
    busy.value = true
    message.value = ""
    scope.launch {
        try {
            // An exception from the IO block lands in the catch below; an exception without a
            // message shows the generic failure text.
            message.value = withContext(Dispatchers.IO) { runAuthBlock(block) }
            DiagnosticLogStore.log(context, "auth", "mode=${mode.value} ok")
        } catch (e: Exception) {
            message.value = e.message ?: "请求失败"
            DiagnosticLogStore.log(context, "auth", "mode=${mode.value} failed ${e.message}")
        } finally {
            // Clears busy on success, failure and cancellation alike.
            busy.value = false
        }
    }
}
