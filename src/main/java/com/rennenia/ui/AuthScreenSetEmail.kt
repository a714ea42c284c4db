/*
 * Change handler that writes each email edit into emailState, so readers recompose.
 */
package com.rennenia.ui

import androidx.compose.runtime.MutableState

internal class AuthScreenSetEmail(
    private val emailState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        emailState.value = it
    }
}
