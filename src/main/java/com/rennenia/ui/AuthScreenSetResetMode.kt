package com.rennenia.ui

import androidx.compose.runtime.MutableState

/**
 * Click handler that sets the auth screen mode to 2, password reset.
 */
internal class AuthScreenSetResetMode(
    private val modeState: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        modeState.value = 2
    }
}
