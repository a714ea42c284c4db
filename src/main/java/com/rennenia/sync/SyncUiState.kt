/*
 * Snapshot of one sync run as SyncStateStore reads it; the defaults describe a store before any
 * run.
 */
package com.rennenia.sync

data class SyncUiState(
    val running: Boolean = false,
    val direction: String = Direction.IGPSPORT_TO_ONELAP,
    val stage: String = "待同步",
    val message: String = "",
    val completed: Int = 0,
    val total: Int = 0,
    val uploaded: Int = 0,
    val skipped: Int = 0,
    val failed: Int = 0,
    val lastResult: String = "",
    val updatedAt: Long = 0,
    val log: String = "",
)
