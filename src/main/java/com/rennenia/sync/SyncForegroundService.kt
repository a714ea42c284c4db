/*
 * Runs one sync at a time as a foreground service: start() packs a direction and time range into
 * an intent, and onStartCommand promotes the service, claims the running flag, records the start
 * in SyncStateStore, takes a wake lock and hands SyncEngine to a single worker thread. Engine
 * progress flows through the callback into SyncStateStore and the notification. The worker's
 * finally block writes the final state, releases the wake lock and stops the service. The running
 * flag is shared by the cancel path, the worker and the notification builder, which uses it to
 * decide whether the notification is ongoing and shows a stop action.
 */
package com.rennenia.sync

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import androidx.compose.ui.graphics.toArgb
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.rennenia.data.CredentialStore
import com.rennenia.data.DiagnosticLogStore
import com.rennenia.ui.AppColors
import com.rennenia.ui.MainActivity
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class SyncForegroundService : Service() {
    /**
     * A single thread runs syncs strictly one after another; onDestroy's shutdownNow interrupts
     * it.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Set only by the compareAndSet in onStartCommand and cleared by either a cancel or the
     * worker's finally, whichever comes first.
     */
    private val running = AtomicBoolean(false)
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before the first startForeground posts on CHANNEL_ID; creating it
        // again with the same ID on every onCreate is allowed.
        ensureChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This request comes from the notification's stop action. Clearing running first makes the
        // worker's finally skip finish(), so the cancelled state stays. stopSelf leads to
        // onDestroy, where shutdownNow interrupts the worker.
        if (intent?.action == ACTION_CANCEL) {
            DiagnosticLogStore.log(this, "sync-service", "cancel requested")
            running.set(false)
            SyncStateStore.cancel(this)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }

        // With no extras, the direction defaults to IGPSPORT_TO_ONELAP and the range spans 0 to
        // Long.MAX_VALUE, which is every timestamp.
        val direction = intent?.getStringExtra(EXTRA_DIRECTION) ?: Direction.IGPSPORT_TO_ONELAP
        val startMillis = intent?.getLongExtra(EXTRA_START_MILLIS, 0L) ?: 0L
        val endMillis = intent?.getLongExtra(EXTRA_END_MILLIS, Long.MAX_VALUE) ?: Long.MAX_VALUE
        DiagnosticLogStore.log(
            this,
            "sync-service",
            "start request direction=$direction startMillis=$startMillis endMillis=$endMillis"
        )
        // This runs before the running check so that every startForegroundService call, including
        // one that is then ignored, promotes the service in time. An ignored one keeps the running
        // sync's notification.
        startForeground(
            NOTIFICATION_ID,
            if (running.get()) SyncStateStore.read(this).let { notification(it.stage, it.direction, it.completed, it.total, it.total == 0) }
            else notification("准备同步", direction, 0, 0, indeterminate = true)
        )

        // Only one sync runs at a time. The direction and range of a second request made while one
        // is running are dropped, and not kept for a restart.
        if (!running.compareAndSet(false, true)) {
            DiagnosticLogStore.log(this, "sync-service", "ignored start request because service is already running")
            return START_NOT_STICKY
        }
        SyncStateStore.start(this, direction)
        // The wake lock is taken only after the flag is won, so an ignored request never takes a
        // second lock.
        acquireWakeLock()

        executor.submit(Runnable {
            var success = true
            var result = ""
            try {
                val engine = SyncEngine(
                    context = this,
                    credentialStore = CredentialStore(this),
                    progressCallback = ProgressCallback { stage, message, completed, total, uploaded, skipped, failed ->
                        DiagnosticLogStore.log(
                            this,
                            "sync-service",
                            "progress direction=$direction stage=$stage completed=$completed total=$total uploadedOrExported=$uploaded skipped=$skipped failed=$failed message=$message"
                        )
                        // The callback runs on the worker thread. A total of 0 means the count is
                        // not yet known, so the bar is shown as indeterminate.
                        SyncStateStore.progress(this, stage, message, completed, total, uploaded, skipped, failed)
                        updateNotification(stage, direction, completed, total, indeterminate = total == 0)
                    }
                )
                result = engine.syncByDirection(direction, startMillis, endMillis)
                // Success is judged from the text alone: any result containing the 失败: marker
                // counts as a failure, and that is the same marker the catch block writes.
                success = !result.contains("失败:")
                DiagnosticLogStore.log(
                    this,
                    "sync-service",
                    "engine result success=$success text=${result.take(500)}"
                )
            } catch (e: Exception) {
                success = false
                result = "失败: ${e.message ?: "未知错误"}"
                DiagnosticLogStore.log(this, "sync-service", "engine exception ${e.javaClass.simpleName}: ${e.message ?: "未知错误"}")
            } finally {
                // After a stop, running is already false and the cancelled state stays as it is. The
                // final notification is built once running is false, so it can be dismissed.
                if (running.getAndSet(false)) {
                    SyncStateStore.finish(this, success, result)
                    // The final notification shows a full bar, 1 of 1, whatever the counts were.
                    updateNotification(if (success) "同步完成" else "同步失败", direction, 1, 1, false)
                }
                DiagnosticLogStore.log(this, "sync-service", "finish direction=$direction success=$success")
                releaseWakeLock()
                // DETACH leaves the final notification posted after the service ends.
                stopForeground(STOP_FOREGROUND_DETACH)
                stopSelf()
            }
        })

        // Should the process be killed, the system starts the service again with this same request.
        return START_REDELIVER_INTENT
    }

    /**
     * Releasing here also covers the cancel path, whose worker may still be running when the
     * service is destroyed.
     */
    override fun onDestroy() {
        releaseWakeLock()
        executor.shutdownNow()
        super.onDestroy()
    }

    /**
     * Reposting under NOTIFICATION_ID replaces the foreground notification instead of adding a
     * second one.
     */
    private fun updateNotification(
        stage: String,
        direction: String,
        completed: Int,
        total: Int,
        indeterminate: Boolean
    ) {
        val manager = getSystemService(NotificationManager::class.java)
        manager.notify(NOTIFICATION_ID, notification(stage, direction, completed, total, indeterminate))
    }

    private fun notification(
        stage: String,
        direction: String,
        completed: Int,
        total: Int,
        indeterminate: Boolean
    ): Notification {
        val intent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            pendingIntentFlag() or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Request code 1 keeps this PendingIntent distinct from the content intent's 0. Because it
        // is a service intent, tapping stop delivers ACTION_CANCEL back to onStartCommand.
        val cancelIntent = PendingIntent.getService(
            this,
            1,
            Intent(this, SyncForegroundService::class.java).setAction(ACTION_CANCEL),
            pendingIntentFlag() or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("运动同步")
            .setContentText("${Direction.label(direction)} · $stage")
            .setContentIntent(pendingIntent)
            .setOngoing(running.get())
            .setOnlyAlertOnce(true)
            .setProgress(total.coerceAtLeast(1), completed.coerceAtLeast(0), indeterminate)
            .apply { if (running.get()) addAction(android.R.drawable.ic_menu_close_clear_cancel, "停止", cancelIntent) }
            .setColor(AppColors.green.toArgb())
            .build()
    }

    private fun ensureChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(CHANNEL_ID, "运动同步", NotificationManager.IMPORTANCE_LOW).apply {
            description = "显示运动数据同步进度"
        }
        manager.createNotificationChannel(channel)
    }

    private fun acquireWakeLock() {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RenneNia:Sync").apply {
            // Without reference counting, one release frees the lock however many calls happened.
            // The 20-minute timeout, 1,200,000 ms, frees it even if a sync runs longer.
            setReferenceCounted(false)
            acquire(20 * 60 * 1000L)
        }
    }

    private fun releaseWakeLock() {
        // The timeout may already have freed the lock. Clearing the field makes the second call,
        // from the finally block or onDestroy, do nothing.
        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
        }
        wakeLock = null
    }

    companion object {
        private const val CHANNEL_ID = "ride_sync"
        private const val NOTIFICATION_ID = 1001
        const val EXTRA_DIRECTION = "direction"
        const val EXTRA_START_MILLIS = "startMillis"
        const val EXTRA_END_MILLIS = "endMillis"
        /**
         * Used both to build the stop PendingIntent and to recognise it in onStartCommand.
         */
        const val ACTION_CANCEL = "com.rennenia.action.CANCEL_SYNC"

        fun start(context: Context, direction: String, startMillis: Long, endMillis: Long) {
            val intent = Intent(context, SyncForegroundService::class.java)
                .putExtra(EXTRA_DIRECTION, direction)
                .putExtra(EXTRA_START_MILLIS, startMillis)
                .putExtra(EXTRA_END_MILLIS, endMillis)
            // startForegroundService obliges the service to call startForeground promptly, which
            // onStartCommand does for every start request, even an ignored one.
            ContextCompat.startForegroundService(context, intent)
        }
    }

    /**
     * Both PendingIntents are immutable, so the system cannot fill in or alter their intents.
     */
    private fun pendingIntentFlag(): Int = PendingIntent.FLAG_IMMUTABLE
}
