/*
 * Returns a new Compose integer state starting at 0, separate on every call.
 */
package com.rennenia.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object AuthModeFactory : () -> MutableState<Int> {
    override fun invoke(): MutableState<Int> = mutableStateOf(0)
}
