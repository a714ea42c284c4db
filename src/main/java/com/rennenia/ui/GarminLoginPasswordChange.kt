/*
 * Text-change callback that writes each new password value straight into its state.
 */
package com.rennenia.ui

import androidx.compose.runtime.MutableState

internal class GarminLoginPasswordChange(
    private val loginPassword: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        loginPassword.value = it
    }
}
