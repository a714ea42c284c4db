/*
 * Stores a picked end date string in shared Compose state, without parsing or validating it.
 */
package com.rennenia.ui

import androidx.compose.runtime.MutableState

internal class EndDateChangedHandler(
    private val endDate: MutableState<String>
) : (String) -> Unit {
    override fun invoke(date: String) {
        endDate.value = date
    }
}
