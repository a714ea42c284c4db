/*
 * Reports a trade's status text, its paid and entitlement flags, and a message.
 */
package com.rennenia.net

data class PaymentStatusResult(
    val outTradeNo: String,
    val status: String,
    val paid: Boolean,
    val entitlementActive: Boolean,
    val message: String
)
