/*
 * Groups a payment amount and currency, both kept as strings, with a product name.
 */
package com.rennenia.net

data class PaymentConfigResult(
    val amount: String,
    val currency: String,
    val productName: String
)
