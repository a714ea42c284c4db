/*
 * Starts a purchase for this device. A second request is refused while one is running. The backend
 * creates the order on the IO dispatcher, and then the order is recorded and its pay page is
 * opened. The outcome reaches the UI only through the passed-in states, and paymentBusy is cleared
 * in every case. The order number is also saved to paymentPrefs, so it outlasts the screen.
 */
package com.rennenia.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.rennenia.data.DeviceIdentityStore
import com.rennenia.data.DiagnosticLogStore
import com.rennenia.data.UserSession
import com.rennenia.net.BackendAuthClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The key under which the latest order number is stored in paymentPrefs.
 */
internal const val KEY_LAST_ORDER_NO = "lastOrderNo"

/**
 * Creates an order for this device, keeps its number and opens the pay page. Whether the device is
 * purchased is only ever what the backend answers.
 */
internal fun createPayment(
    context: Context,
    scope: CoroutineScope,
    paymentBusy: MutableState<Boolean>,
    paymentMessage: MutableState<String>,
    paymentPrefs: SharedPreferences,
    userSession: MutableState<UserSession>,
    lastPaymentOrderNo: MutableState<String>,
    paymentAmount: MutableState<String>,
    paymentProductName: MutableState<String>,
    payType: String,
) {
    // The check and the set both happen on the caller's thread before the coroutine launches, so a
    // call made while busy returns at once.
    if (paymentBusy.value) return
    paymentBusy.value = true
    paymentMessage.value = "正在创建订单..."
    val deviceId = DeviceIdentityStore.deviceId(context)
    scope.launch {
        try {
            val order = withContext(Dispatchers.IO) {
                // A new client is built on each call from the session's current backendUrl.
                BackendAuthClient(userSession.value.backendUrl).createZpayOrder(deviceId, "android", payType)
            }
            lastPaymentOrderNo.value = order.outTradeNo
            paymentPrefs.edit().putString(KEY_LAST_ORDER_NO, order.outTradeNo).apply()
            // Blank fields leave the previously shown amount and product name in place.
            if (order.amount.isNotBlank()) paymentAmount.value = order.amount
            if (order.productName.isNotBlank()) paymentProductName.value = order.productName
            paymentMessage.value = order.message.ifBlank { "订单已创建：${order.outTradeNo}" }
            DiagnosticLogStore.log(context, "payment", "order created ${order.outTradeNo} type=$payType")
            // The URL falls back from payUrl to payUrl2 to qrcode. If all three are blank, no page
            // opens, but the order is still kept.
            val url = order.payUrl.ifBlank { order.payUrl2 }.ifBlank { order.qrcode }
            if (url.isNotBlank()) {
                // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed when context is not an
                // Activity.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        } catch (e: Exception) {
            paymentMessage.value = "创建订单失败：${e.message ?: "请求失败"}"
            DiagnosticLogStore.log(context, "payment", "order failed ${e.message}")
        } finally {
            // Runs after success and failure alike, so the busy flag always clears.
            paymentBusy.value = false
        }
    }
}
