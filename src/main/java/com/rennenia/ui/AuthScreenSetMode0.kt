package com.rennenia.ui

import androidx.compose.runtime.MutableState

/**
 * Click handler that sets the auth screen mode to 0.
 */
internal class AuthScreenSetMode0(
    private val modeState: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {

                    modeState.value = 0

    }
}
