/*
 * Wraps a call to createPayment in a no-argument function object, so a UI element can start a
 * payment with the "alipay" channel using shared Compose state and payment preferences.
 */
package com.rennenia.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.rennenia.data.UserSession
import kotlinx.coroutines.CoroutineScope

internal class AlipayPaymentAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val paymentBusy: MutableState<Boolean>,
    private val paymentMessage: MutableState<String>,
    private val paymentPrefs: SharedPreferences,
    private val userSession: MutableState<UserSession>,
    private val lastPaymentOrderNo: MutableState<String>,
    private val paymentAmount: MutableState<String>,
    private val paymentProductName: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The state holders are passed as references rather than values, so createPayment can
        // update the busy flag, message and order number that the UI observes.
        createPayment(
            context,
            scope,
            paymentBusy,
            paymentMessage,
            paymentPrefs,
            userSession,
            lastPaymentOrderNo,
            paymentAmount,
            paymentProductName,
            "alipay"
        )
    }
}
