/*
 * Carries sync allowance and purchase flags, used and remaining counts against a limit, and a
 * message.
 */
package com.rennenia.net

data class DeviceSyncUsageResult(
    val allowed: Boolean,
    val purchased: Boolean,
    val used: Int,
    val limit: Int,
    val remaining: Int,
    val message: String
)
