/*
 * Draws the sync tab: the source and target pickers, the date range, the start button, and the
 * progress, log and history read from SyncStateStore. The direction and dates are states owned by
 * MainScreen, so they outlast this screen. The sync-limit flags, the session and the polled state
 * are remembered here and start fresh each time the tab is shown. While the screen is composed, a
 * loop rereads the stored state every second. The start button hands all of these states to
 * StartSyncAction.
 */
package com.rennenia.ui

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.rennenia.data.UserSessionStore
import com.rennenia.sync.Direction
import com.rennenia.sync.SyncStateStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

@Composable
internal fun SyncScreen(
    bindings: Bindings,
    selectedTab: MutableState<AppTab>,
    direction: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once synchronously, so the first frame shows stored progress before the polling loop
    // runs.
    val state = remember { mutableStateOf(SyncStateStore.read(context)) }
    val syncLimitChecking = remember { mutableStateOf(false) }
    val syncLimitMessage = remember { mutableStateOf("") }
    val syncLimitAllowed = remember { mutableStateOf(true) }
    val syncLimitPurchased = remember { mutableStateOf(false) }
    val userSession = remember { mutableStateOf(UserSessionStore(context).read()) }
    // The result callback is empty; the launcher is only passed on to StartSyncAction.
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    val history = remember { mutableStateOf(SyncStateStore.readHistory(context)) }
    // Keyed on Unit, so the loop starts once per entry into composition and is cancelled at its
    // delay when the tab is left. This poll is the only way progress written elsewhere reaches the
    // screen.
    LaunchedEffect(Unit) {
        while (true) {
            state.value = SyncStateStore.read(context)
            history.value = SyncStateStore.readHistory(context)
            delay(1000)
        }
    }

    // If the stored string lacks "_to_", both substringBefore and substringAfter return the whole
    // string.
    val source = direction.value.substringBefore("_to_")
    val target = direction.value.substringAfter("_to_")
    val onDirectionChange: (String) -> Unit = { direction.value = it }
    SectionCard("同步方向") {
        Text("来源", color = AppColors.muted)
        PlatformButtons("source", sourceOptions(), source, DirectionSourceChange(target, onDirectionChange))
        Text("目标", color = AppColors.muted)
        // The target row offers only the targets paired with the current source in DIRECTIONS.
        PlatformButtons("target", targetOptions(source), target, DirectionTargetChange(source, onDirectionChange))
        Text(Direction.label(direction.value), style = MaterialTheme.typography.bodyMedium)
        OutlinedTextField(
            value = startDate.value,
            onValueChange = StartDateChangedHandler(startDate),
            modifier = Modifier.fillMaxWidth().testTag("start_date"),
            label = { Text("开始日期") },
            singleLine = true,
        )
        OutlinedTextField(
            value = endDate.value,
            onValueChange = EndDateChangedHandler(endDate),
            modifier = Modifier.fillMaxWidth().testTag("end_date"),
            label = { Text("结束日期") },
            singleLine = true,
        )
        Spacer(Modifier.height(10.dp))
        // Recomputed on every recomposition from the binding states, so it updates as soon as
        // Bindings.refresh changes one of them.
        val missing = missingPlatforms(
            direction.value,
            bindings.igpsport.value,
            bindings.onelap.value,
            bindings.xingzhe.value,
            bindings.blackbird.value,
            bindings.garmin.value,
        )
        if (missing.isNotEmpty()) {
            Row {
                Text("未绑定：${missing.joinToString("、")}", color = AppColors.muted)
                TextButton(onClick = OpenSettingsTabAction(selectedTab)) { Text("去设置") }
            }
        }
        // Disabled while a limit check is in flight or while the polled state says a sync is
        // running.
        Button(
            onClick = StartSyncAction(
                context, scope, direction,
                bindings.igpsport, bindings.onelap, bindings.xingzhe, bindings.blackbird, bindings.garmin,
                syncLimitChecking, syncLimitMessage, startDate, endDate, notificationPermission, userSession,
                syncLimitAllowed, syncLimitPurchased,
            ),
            enabled = !syncLimitChecking.value && !state.value.running,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = AppColors.green),
        ) { Text("开始同步") }
        if (syncLimitMessage.value.isNotBlank()) Text(syncLimitMessage.value, color = AppColors.muted)
    }
    SyncProgress(context, state, history)
}

@Composable
private fun PlatformButtons(tag: String, options: List<String>, selected: String, onSelect: (String) -> Unit) {
    // weight(1f) gives every option an equal share of the row's width.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
        // A key without a display name shows as the raw key. Each test tag is the tag, an
        // underscore and the key, for example source_igpsport.
        options.forEach { option ->
            AuthModeButton(
                PLATFORM_NAMES[option] ?: option,
                option == selected,
                Modifier.weight(1f).testTag("${tag}_$option"),
            ) { onSelect(option) }
        }
    }
}

@Composable
private fun SyncProgress(
    context: Context,
    state: MutableState<com.rennenia.sync.SyncUiState>,
    history: MutableState<List<com.rennenia.sync.SyncHistoryItem>>,
) {
    val current = state.value
    SectionCard("同步进度") {
        Text("${Direction.label(current.direction)} · ${current.stage}")
        if (current.running) {
            // The bar needs a known total; when the total is 0, an indeterminate bar is drawn
            // instead of dividing by zero. For example, 3 of 12 completed draws 0.25.
            if (current.total > 0) {
                LinearProgressIndicator(progress = { current.completed.toFloat() / current.total }, modifier = Modifier.fillMaxWidth())
            } else {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
        }
        Text(
            "进度 ${current.completed}/${current.total} · 上传 ${current.uploaded} · 跳过 ${current.skipped} · 失败 ${current.failed}",
            color = AppColors.muted,
        )
        if (current.message.isNotBlank()) Text(current.message, color = AppColors.muted)
    }
    SectionCard("同步日志") {
        Text(current.log.ifBlank { "暂无日志" }, style = MaterialTheme.typography.bodySmall)
        // After clearing, the state and history are reread at once instead of waiting up to a
        // second for the poll.
        OutlinedButton(onClick = {
            SyncStateStore.clearLog(context)
            state.value = SyncStateStore.read(context)
            history.value = SyncStateStore.readHistory(context)
        }) { Text("清除日志") }
    }
    SectionCard("同步历史") {
        if (history.value.isEmpty()) Text("暂无记录", color = AppColors.muted)
        history.value.forEach { item ->
            Text(
                "${dayText(item.finishedAt)} ${Direction.label(item.direction)} · ${if (item.success) "成功" else "失败"}" +
                    " · 上传 ${item.uploaded} 跳过 ${item.skipped} 失败 ${item.failed}",
            )
            Text(item.result, color = AppColors.muted, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(6.dp))
        }
    }
}

/**
 * Uses the device's default time zone, the same as parseDay, so a day produced here parses back to
 * its local midnight.
 */
internal fun dayText(millis: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(millis))
