/*
 * Draws a signed-in account block into a caller's column. It shows a row with a title and the
 * session's email beside a logged-in status chip, then a 14 dp gap, then a full-width outlined
 * log-out button that calls onLogout. The class implements the @Composable ColumnScope lambda
 * type, so an instance can be passed wherever column content is expected.
 */
package com.rennenia.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.rennenia.data.UserSession

internal class AppAccountDetailContent(
    private val session: UserSession,
    private val onLogout: () -> Unit,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(receiver: ColumnScope) {
        // with(receiver) makes the caller's ColumnScope the receiver, so these children are laid
        // out inside that column.
        with(receiver) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the title and email the remaining row width, which pushes the
                // status chip to the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    Text("运动同步账号", fontWeight = FontWeight.SemiBold)
                    Text(session.email, color = AppColors.muted, style = MaterialTheme.typography.bodyMedium)
                }
                StatusChip("已登录", true)
            }
            Spacer(modifier = Modifier.height(14.dp))
            OutlinedButton(
                onClick = onLogout,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
            ) {
                Text("退出登录")
            }
        }
    }
}
