/*
 * Starts a sync only after two gates pass: every platform that missingPlatforms reports for the
 * chosen direction must be bound, and the backend must allow a sync for this device. The platform
 * check is local and ends in a toast. The quota check runs on the given scope, calls
 * consumeDeviceSync on the IO dispatcher and writes the result into shared state.
 * syncLimitChecking works as a busy flag, so taps are ignored until the finally block clears it.
 * Only an allowed result requests notification permission and starts SyncForegroundService for the
 * picked date range.
 */
package com.rennenia.ui

import android.Manifest
import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.rennenia.data.DeviceIdentityStore
import com.rennenia.data.DiagnosticLogStore
import com.rennenia.data.UserSession
import com.rennenia.net.BackendAuthClient
import com.rennenia.sync.SyncForegroundService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class StartSyncAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val direction: MutableState<String>,
    private val hasIgpsport: MutableState<Boolean>,
    private val hasOnelap: MutableState<Boolean>,
    private val hasXingzhe: MutableState<Boolean>,
    private val hasBlackbird: MutableState<Boolean>,
    private val hasGarmin: MutableState<Boolean>,
    private val syncLimitChecking: MutableState<Boolean>,
    private val syncLimitMessage: MutableState<String>,
    private val startDate: MutableState<String>,
    private val endDate: MutableState<String>,
    private val notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val userSession: MutableState<UserSession>,
    private val syncLimitAllowed: MutableState<Boolean>,
    private val syncLimitPurchased: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // A non-empty list stops the action here, before any network call and before the busy flag
        // changes.
        val missing = missingPlatforms(
            direction = direction.value,
            hasIgpsport = hasIgpsport.value,
            hasOnelap = hasOnelap.value,
            hasXingzhe = hasXingzhe.value,
            hasBlackbird = hasBlackbird.value,
            hasGarmin = hasGarmin.value
        )
        if (missing.isNotEmpty()) {
            Toast.makeText(context, "请先到设置绑定：${missing.joinToString("、")}", Toast.LENGTH_SHORT).show()
            DiagnosticLogStore.log(context, "sync-ui", "blocked by missing platforms ${missing.joinToString(",")}")
        } else if (!syncLimitChecking.value) {
            syncLimitChecking.value = true
            syncLimitMessage.value = "正在检查免费同步次数..."
            // The full device id is sent to the backend, while only the short form appears in log
            // lines.
            val deviceId = DeviceIdentityStore.deviceId(context)
            val shortDeviceId = DeviceIdentityStore.shortId(deviceId)
            DiagnosticLogStore.log(
                context,
                "sync-ui",
                "start requested ${direction.value} range=${startDate.value}..${endDate.value} hasIgpsport=${hasIgpsport.value} hasOnelap=${hasOnelap.value} hasXingzhe=${hasXingzhe.value} hasBlackbird=${hasBlackbird.value} hasGarmin=${hasGarmin.value} device=$shortDeviceId"
            )
            scope.launch {
                // Any exception, including while starting the sync service, is reported as a failed check.
                try {
                    val usage = withContext(Dispatchers.IO) {
                        // The backend URL is read from the session when this block runs, so a
                        // later session change does not redirect this request.
                        val client = BackendAuthClient(userSession.value.backendUrl)
                        client.consumeDeviceSync(deviceId = deviceId, platform = "android")
                    }
                    syncLimitAllowed.value = usage.allowed
                    syncLimitPurchased.value = usage.purchased
                    // The backend message is shown whether or not the sync is allowed, so a denied
                    // result explains itself through syncLimitMessage.
                    syncLimitMessage.value = usage.message
                    DiagnosticLogStore.log(
                        context,
                        "device-limit",
                        "consume allowed=${usage.allowed} purchased=${usage.purchased} used=${usage.used} limit=${usage.limit} remaining=${usage.remaining} device=$shortDeviceId"
                    )
                    if (usage.allowed) {
                        // POST_NOTIFICATIONS is a runtime permission only from API 33, and the
                        // launch does not wait for the user's answer before the service starts.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                        SyncForegroundService.start(
                            context = context,
                            direction = direction.value,
                            startMillis = startDate.value.startOfDayMillis(),
                            endMillis = endDate.value.endOfDayMillis()
                        )
                    }
                } catch (error: Exception) {
                    // An exception without a message falls back to the generic failure text.
                    val detail = error.message ?: "请求失败"
                    syncLimitMessage.value = "同步次数检查失败：$detail"
                    DiagnosticLogStore.log(
                        context,
                        "device-limit",
                        "consume failed error=${error.javaClass.simpleName}: $detail"
                    )
                } finally {
                    // Clearing the flag in finally lets the next tap run again, even after a
                    // failed request.
                    syncLimitChecking.value = false
                }
            }
        }
    }
}
