/*
 * Text-change callback that writes each new login name straight into its state.
 */
package com.rennenia.ui

import androidx.compose.runtime.MutableState

internal class GarminLoginNameChange(
    private val loginName: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        loginName.value = it
    }
}
