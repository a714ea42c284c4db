/*
 * Holds one order's trade number, status, pay type, amount and product, plus two pay URLs, a QR
 * code, an image URL and a message.
 */
package com.rennenia.net

data class PaymentOrderResult(
    val outTradeNo: String,
    val status: String,
    val payType: String,
    val amount: String,
    val productName: String,
    val payUrl: String,
    val payUrl2: String,
    val qrcode: String,
    val imageUrl: String,
    val message: String
)
