/*
 * Builds the account tab. A logged-out user sees the auth form, whose success callback saves the
 * login and re-reads the session; a logged-in user sees the account details with a logout action.
 * The purchase card is always shown, and the diagnostics card only while logged in. Network calls
 * run in the composition's coroutine scope on Dispatchers.IO and write their results into
 * remembered state, which recomposes the cards.
 */
package com.rennenia.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.rennenia.data.DeviceIdentityStore
import com.rennenia.data.DiagnosticLogStore
import com.rennenia.data.UserSession
import com.rennenia.data.UserSessionStore
import com.rennenia.net.BackendAuthClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun AccountScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val userStore = remember { UserSessionStore(context) }
    // Read from storage once when the screen enters composition; the login callback below replaces
    // it after saving.
    val userSession = remember { mutableStateOf(userStore.read()) }
    val email = remember { AuthEmailFactory() }
    val password = remember { AuthPasswordFactory() }
    val resetToken = remember { AuthResetTokenFactory() }
    val newPassword = remember { AuthNewPasswordFactory() }
    val mode = remember { AuthModeFactory() }
    val busy = remember { AuthBusyFactory() }
    val message = remember { AuthMessageFactory() }

    SectionCard("账号") {
        val session = userSession.value
        if (session.isLoggedIn()) {
            // Keyed on session, so the content is rebuilt only when the session changes.
            val content = remember(session) { AppAccountDetailContent(session, LogoutAction(userStore, context, userSession)) }
            content(this)
        } else {
            AuthFormContent(email, password, resetToken, newPassword, mode, busy, session, context, scope, message) { loggedInEmail, token ->
                userStore.saveLogin(loggedInEmail, token)
                // Re-reading the store makes the state match what was saved, and setting it
                // switches this card to the logged-in branch.
                userSession.value = userStore.read()
                DiagnosticLogStore.log(context, "auth", "logged in")
            }
        }
    }
    PurchaseCard(context, scope, userSession)
    if (userSession.value.isLoggedIn()) DiagnosticsCard(context, scope, userSession.value)
}

/**
 * The device's free syncs and the price; pays with 支付宝 and refreshes the last order's status.
 */
@Composable
private fun PurchaseCard(context: Context, scope: CoroutineScope, userSession: MutableState<UserSession>) {
    val paymentPrefs = remember { context.getSharedPreferences("ride_sync_payment", Context.MODE_PRIVATE) }
    val paymentBusy = remember { mutableStateOf(false) }
    val paymentMessage = remember { mutableStateOf("") }
    // The last order number survives restarts through SharedPreferences, and the refresh button is
    // enabled only while it is non-blank.
    val lastPaymentOrderNo = remember { mutableStateOf(paymentPrefs.getString(KEY_LAST_ORDER_NO, "").orEmpty()) }
    val paymentAmount = remember { mutableStateOf("") }
    val paymentProductName = remember { mutableStateOf("") }
    val usage = remember { mutableStateOf("正在读取免费同步次数...") }
    // Read once and reused for every usage request.
    val deviceId = remember { DeviceIdentityStore.deviceId(context) }
    // Launches a coroutine and returns at once; the result text or an error text replaces the
    // loading message. It runs on first composition and again after each successful status
    // refresh.
    val loadUsage: () -> Unit = {
        scope.launch {
            usage.value = try {
                val result = withContext(Dispatchers.IO) {
                    BackendAuthClient(userSession.value.backendUrl).deviceSyncUsage(deviceId, "android")
                }
                // For example, used 2, limit 5 and remaining 3 shows 2/5 used with 3 left.
                if (result.purchased) "已购买高级版，同步不限次数" else "免费同步：已用 ${result.used}/${result.limit}，剩余 ${result.remaining}"
            } catch (e: Exception) {
                "免费同步次数读取失败：${e.message ?: "请求失败"}"
            }
        }
    }
    // A failed config fetch is ignored and leaves paymentAmount blank, which keeps the price line
    // hidden.
    LaunchedEffect(Unit) {
        loadUsage()
        runCatching {
            withContext(Dispatchers.IO) { BackendAuthClient(userSession.value.backendUrl).paymentConfig() }
        }.onSuccess { config ->
            paymentAmount.value = "${config.amount} ${config.currency}".trim()
            paymentProductName.value = config.productName
        }
    }
    SectionCard("免费同步与购买") {
        Text(usage.value)
        if (paymentAmount.value.isNotBlank()) Text("${paymentProductName.value}：${paymentAmount.value}", color = AppColors.muted)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Button(
                onClick = AlipayPaymentAction(
                    context, scope, paymentBusy, paymentMessage, paymentPrefs, userSession,
                    lastPaymentOrderNo, paymentAmount, paymentProductName,
                ),
                enabled = !paymentBusy.value,
                colors = ButtonDefaults.buttonColors(containerColor = AppColors.green),
            ) { Text("支付宝支付") }
            OutlinedButton(
                onClick = {
                    scope.launch {
                        paymentMessage.value = try {
                            val status = withContext(Dispatchers.IO) {
                                BackendAuthClient(userSession.value.backendUrl).paymentStatus(lastPaymentOrderNo.value)
                            }
                            // loadUsage starts its own coroutine, so the usage line updates
                            // separately from this message, and only when the status call
                            // succeeded.
                            loadUsage()
                            "${status.message}：${if (status.paid) "已支付" else "未支付"}"
                        } catch (e: Exception) {
                            "刷新失败：${e.message ?: "请求失败"}"
                        }
                    }
                },
                enabled = lastPaymentOrderNo.value.isNotBlank(),
            ) { Text("刷新订单状态") }
        }
        if (lastPaymentOrderNo.value.isNotBlank()) Text("订单号：${lastPaymentOrderNo.value}", color = AppColors.muted)
        if (paymentMessage.value.isNotBlank()) Text(paymentMessage.value, color = AppColors.muted)
    }
}

@Composable
private fun DiagnosticsCard(context: Context, scope: CoroutineScope, session: UserSession) {
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    SectionCard("诊断") {
        Button(
            onClick = {
                busy.value = true
                scope.launch {
                    message.value = try {
                        val result = withContext(Dispatchers.IO) {
                            // Sends the whole stored log, as read at click time, together with the
                            // session's email and token.
                            BackendAuthClient(session.backendUrl)
                                .uploadDiagnosticLog(session.email, session.accessToken, DiagnosticLogStore.read(context))
                        }
                        "${result.message}（${result.id}）"
                    } catch (e: Exception) {
                        "上传失败：${e.message ?: "请求失败"}"
                    }
                    // Runs after either branch has set the message, so the button stays disabled
                    // for the whole upload, whether it succeeds or fails.
                    busy.value = false
                }
            },
            enabled = !busy.value,
        ) { Text("上传诊断日志") }
        if (message.value.isNotBlank()) Text(message.value, color = AppColors.muted)
    }
}
