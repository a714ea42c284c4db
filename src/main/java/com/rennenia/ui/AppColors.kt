/*
 * Fixed, fully opaque ARGB colors shared by the screens.
 */
package com.rennenia.ui

import androidx.compose.ui.graphics.Color

object AppColors {
    val green = Color(0xFF159A72)
    val muted = Color(0xFF5F6B66)
    val off = Color(0xFF9AA3A0)
}
