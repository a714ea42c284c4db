/*
 * Stores a picked start date string in shared Compose state, without parsing or validating it.
 */
package com.rennenia.ui

import androidx.compose.runtime.MutableState

internal class StartDateChangedHandler(
    private val startDate: MutableState<String>
) : (String) -> Unit {
    override fun invoke(date: String) {
        startDate.value = date
    }
}
