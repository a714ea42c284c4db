package com.rennenia.sync

/**
 * total is 0 while the count is not known yet.
 */
fun interface ProgressCallback {
    fun onProgress(stage: String, message: String, completed: Int, total: Int, uploaded: Int, skipped: Int, failed: Int)
}
