package com.rennenia.ui

import androidx.compose.runtime.MutableState

/**
 * Click handler that sets the auth screen mode to 0, login.
 */
internal class AuthScreenSetLoginMode(
    private val modeState: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        modeState.value = 0
    }
}
