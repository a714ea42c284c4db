/*
 * Returns a fresh Compose string state holding an empty value on each invoke.
 */
package com.rennenia.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object AuthNewPasswordFactory : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
