/*
 * Change handler that stores each new-password edit into the shared newPasswordState.
 */
package com.rennenia.ui

import androidx.compose.runtime.MutableState

internal class AuthScreenSetNewPassword(
    private val newPasswordState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        newPasswordState.value = it
    }
}
