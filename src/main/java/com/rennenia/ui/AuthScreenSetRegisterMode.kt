package com.rennenia.ui

import androidx.compose.runtime.MutableState

/**
 * Click handler that sets the auth screen mode to 1, register.
 */
internal class AuthScreenSetRegisterMode(
    private val modeState: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        modeState.value = 1
    }
}
