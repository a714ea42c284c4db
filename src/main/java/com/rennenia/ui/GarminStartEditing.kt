/*
 * Opens editing for the Garmin login and clears the old message and its error flag, so stale
 * feedback disappears.
 */
package com.rennenia.ui

import androidx.compose.runtime.MutableState

internal class GarminStartEditing(
    private val editing: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val isError: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        editing.value = true
        message.value = ""
        isError.value = false
    }
}
