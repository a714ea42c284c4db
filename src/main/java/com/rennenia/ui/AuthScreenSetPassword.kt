/*
 * Change handler that writes each password edit into passwordState, so readers recompose.
 */
package com.rennenia.ui

import androidx.compose.runtime.MutableState

internal class AuthScreenSetPassword(
    private val passwordState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        passwordState.value = it
    }
}
