/*
 * Change handler that stores each reset-token edit into the shared resetTokenState.
 */
package com.rennenia.ui

import androidx.compose.runtime.MutableState

internal class AuthScreenSetResetToken(
    private val resetTokenState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        resetTokenState.value = it
    }
}
