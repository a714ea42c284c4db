/*
 * Draws a status label whose background colour alone carries the on/off state. Callers pass
 * matching text, such as bound or unbound.
 */
package com.rennenia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * A small chip: green when on, grey when off, white text on both.
 */
@Composable
fun StatusChip(text: String, on: Boolean) {
    // background comes before padding in the chain, so the coloured rounded shape also covers the
    // padding.
    Text(
        text,
        color = Color.White,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier
            .background(if (on) AppColors.green else AppColors.off, RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}
