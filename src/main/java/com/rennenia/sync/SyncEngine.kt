/*
 * Opens two platform clients by name and lists the source's activities. It keeps those whose start
 * time falls in the inclusive range, then either skips each one or downloads it to the cache and
 * uploads it to the target. Every step reports progress through report, which ends the run once
 * the thread is interrupted. Each success adds a target-and-fingerprint key to a string set in
 * SharedPreferences, and each failure is collected into the returned summary instead of stopping
 * the run.
 */
package com.rennenia.sync

import android.content.Context
import com.rennenia.data.CredentialStore
import com.rennenia.data.DiagnosticLogStore
import com.rennenia.model.ActivityRecord
import com.rennenia.net.HttpJsonClient
import com.rennenia.platform.BlackbirdClient
import com.rennenia.platform.GarminConnectClient
import com.rennenia.platform.IgpsportClient
import com.rennenia.platform.OnelapClient
import com.rennenia.platform.XingzheClient
import java.io.File

/**
 * Copies the source's activities in a time range to the target. What was synced is kept per target
 * by ActivityRecord.fingerprint, so a later run skips it.
 */
class SyncEngine(
    private val context: Context,
    private val credentialStore: CredentialStore,
    private val progressCallback: ProgressCallback,
) {
    /**
     * Adapts each client to three functions. A platform without list support yields an empty list
     * and one without download support errors, so only upload must be supplied.
     */
    private class Platform(
        val list: () -> List<ActivityRecord> = { emptyList() },
        val download: (ActivityRecord, File) -> File = { _, _ -> error("不支持下载") },
        val upload: (File) -> Unit,
    )

    fun syncByDirection(direction: String, startMillis: Long, endMillis: Long): String {
        // An unknown value runs as IGPSPORT_TO_ONELAP, the direction Direction.label gives it.
        val parts = direction.split("_to_")
        // For example, "xingzhe_to_garmin" splits into two known names, while "xingzhe_to_mars" or
        // a string without "_to_" falls back.
        val (sourceName, targetName) = if (parts.size == 2 && parts.all { it in PLATFORMS }) {
            parts[0] to parts[1]
        } else {
            "igpsport" to "onelap"
        }
        val label = Direction.label(direction)
        report("登录", "登录 $label", 0, 0, 0, 0, 0)
        // Both sides are opened, including login where one is needed, before anything is listed,
        // so a missing binding on either side throws before any activity is read.
        val source = open(sourceName)
        val target = open(targetName)

        report("读取列表", "读取活动列表", 0, 0, 0, 0, 0)
        val activities = source.list().filter { it.startTimeMillis in startMillis..endMillis }
        val total = activities.size
        report("同步中", "共 $total 条活动在时间范围内", 0, total, 0, 0, 0)

        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val dir = File(context.cacheDir, "sync")
        var uploaded = 0
        var skipped = 0
        val errors = mutableListOf<String>()
        activities.forEachIndexed { index, activity ->
            val key = "$targetName|${activity.fingerprint()}"
            // The set is read again for each activity. apply updates the in-memory preferences at
            // once, so the key added by the previous upload is seen. synced + key builds a new set
            // and leaves the one returned by getStringSet untouched.
            val synced = prefs.getStringSet(KEY_SYNCED, emptySet()).orEmpty()
            val message = if (key in synced) {
                skipped++
                "跳过已同步: ${activity.title}"
            } else {
                try {
                    val file = source.download(activity, dir)
                    try {
                        target.upload(file)
                    } finally {
                        // Runs whether the upload succeeds or throws, so sync files do not pile up
                        // in the cache.
                        file.delete()
                    }
                    // The key is stored only after the upload returns, so a failed item is tried
                    // again on the next run.
                    prefs.edit().putStringSet(KEY_SYNCED, synced + key).apply()
                    uploaded++
                    "已上传: ${activity.title}"
                } catch (e: Exception) {
                    errors += "${activity.title}: ${e.message ?: e.javaClass.simpleName}"
                    DiagnosticLogStore.log(context, "sync-engine", "item failed ${activity.id}: ${e.message}")
                    "失败: ${activity.title}"
                }
            }
            // report sits outside the try, so its InterruptedException ends the whole run rather
            // than counting as an item failure.
            report("同步中", message, index + 1, total, uploaded, skipped, errors.size)
        }
        val summary = "$label：共 $total 条，上传 $uploaded，跳过 $skipped，失败 ${errors.size}"
        return if (errors.isEmpty()) summary else summary + "\n失败: " + errors.joinToString("；")
    }

    /**
     * Each call gets a fresh HttpJsonClient. Any name other than the four matched here takes the
     * last branch, and require throws IllegalArgumentException when that platform's binding is
     * missing.
     */
    private fun open(name: String): Platform {
        val http = HttpJsonClient()
        return when (name) {
            "igpsport" -> {
                require(credentialStore.hasIgpsportLogin()) { "iGPSport 未绑定，请先到设置绑定" }
                val client = IgpsportClient(http)
                client.login(credentialStore.igpsportUsername(), credentialStore.igpsportPassword())
                Platform({ client.listActivities(MAX_PAGES) }, client::downloadFit, client::uploadFit)
            }
            "onelap" -> {
                require(credentialStore.hasOnelapAuth()) { "顽鹿未绑定，请先到设置绑定" }
                val client = OnelapClient(http, credentialStore.onelapAuth())
                Platform({ client.listActivities(MAX_PAGES) }, client::downloadFit, client::uploadFit)
            }
            "xingzhe" -> {
                require(credentialStore.hasXingzheLogin()) { "行者未绑定，请先到设置绑定" }
                val client = XingzheClient(http)
                client.login(credentialStore.xingzheUsername(), credentialStore.xingzhePassword())
                Platform({ client.listActivities(MAX_PAGES) }, client::downloadFit, client::uploadFit)
            }
            "garmin" -> {
                require(credentialStore.hasGarminAuth()) { "Garmin Connect 未绑定，请先到设置绑定" }
                val client = GarminConnectClient(http, credentialStore.garminAuth())
                Platform({ client.listActivities(MAX_PAGES) }, client::downloadFit, client::uploadFit)
            }
            else -> {
                require(credentialStore.hasBlackbirdLogin()) { "黑鸟未绑定，请先到设置绑定" }
                val client = BlackbirdClient(http)
                client.login(credentialStore.blackbirdUsername(), credentialStore.blackbirdPassword())
                Platform(upload = client::uploadFit)
            }
        }
    }

    /** A stopped run (its thread interrupted) reports nothing more and goes no further. */
    private fun report(stage: String, message: String, completed: Int, total: Int, uploaded: Int, skipped: Int, failed: Int) {
        // Checked before each callback, so a stop takes effect at the next report, after the
        // current download or upload has finished.
        if (Thread.currentThread().isInterrupted) throw InterruptedException("同步已停止")
        progressCallback.onProgress(stage, message, completed, total, uploaded, skipped, failed)
    }

    private companion object {
        const val PREFS = "ride_sync_synced"
        const val KEY_SYNCED = "synced"
        const val MAX_PAGES = 10
        val PLATFORMS = setOf("igpsport", "onelap", "xingzhe", "garmin", "blackbird")
    }
}
