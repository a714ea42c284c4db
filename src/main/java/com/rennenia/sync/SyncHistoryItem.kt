/*
 * Holds one finished sync run: direction, time, outcome, counts and result text.
 */
package com.rennenia.sync

data class SyncHistoryItem(
    val id: Long,
    val direction: String,
    val finishedAt: Long,
    val success: Boolean,
    val uploaded: Int,
    val skipped: Int,
    val failed: Int,
    val result: String
)
