/*
 * Returns a new Compose boolean state that starts false; each call gives a separate holder.
 */
package com.rennenia.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object AuthBusyFactory : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
