/*
 * Draws one option of a selector. The caller passes selected to switch between the filled and
 * outlined variants, which share the label, shape, modifier and click handler.
 */
package com.rennenia.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A filled green button when selected, an outlined one otherwise.
 */
@Composable
fun AuthModeButton(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // The caller's modifier goes to both branches, so a weight or test tag it sets stays in place
    // when the selection changes.
    if (selected) {
        Button(
            onClick = onClick,
            modifier = modifier,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = AppColors.green),
        ) { Text(label) }
    } else {
        OutlinedButton(onClick = onClick, modifier = modifier, shape = RoundedCornerShape(8.dp)) { Text(label) }
    }
}
