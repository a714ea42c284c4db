/*
 * Names three tabs, each carrying its Chinese title string.
 */
package com.rennenia.ui

enum class AppTab(val title: String) {
    Sync("同步"),
    Settings("设置"),
    Account("账号"),
}
