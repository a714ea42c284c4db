/*
 * Switches the selected tab state to Settings, so observers of selectedTab show that screen.
 */
package com.rennenia.ui

import androidx.compose.runtime.MutableState

internal class OpenSettingsTabAction(
    private val selectedTab: MutableState<AppTab>
) : () -> Unit {
    override fun invoke() {
        selectedTab.value = AppTab.Settings
    }
}
