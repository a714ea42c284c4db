/*
 * Runs the suspending block once and returns its string unchanged.
 */
package com.rennenia.ui

internal suspend fun runAuthBlock(block: suspend () -> String): String {
    return block()
}
