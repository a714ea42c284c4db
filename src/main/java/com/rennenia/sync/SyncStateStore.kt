/*
 * Keeps the state of one sync run and a capped history of finished runs in a private
 * SharedPreferences file, and rebuilds them as SyncUiState and SyncHistoryItem values. A run goes
 * through start, any number of progress calls, then finish or cancel. Progress, finish and cancel
 * first read the stored state, so the log and counters carry forward. History is a JSON array
 * string, newest first.
 */
package com.rennenia.sync

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object SyncStateStore {
    private const val PREFS = "ride_sync_state"
    private const val KEY_HISTORY = "history"
    /**
     * takeLast keeps the newest characters, so the oldest line may be cut partway.
     */
    private const val MAX_LOG_CHARS = 6_000
    private const val MAX_HISTORY_ITEMS = 50

    /**
     * Missing keys fall back to the same defaults as SyncUiState, so a read before any start gives
     * an idle state.
     */
    fun read(context: Context): SyncUiState {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return SyncUiState(
            running = prefs.getBoolean("running", false),
            direction = prefs.getString("direction", Direction.IGPSPORT_TO_ONELAP) ?: Direction.IGPSPORT_TO_ONELAP,
            stage = prefs.getString("stage", "待同步") ?: "待同步",
            message = prefs.getString("message", "").orEmpty(),
            completed = prefs.getInt("completed", 0),
            total = prefs.getInt("total", 0),
            uploaded = prefs.getInt("uploaded", 0),
            skipped = prefs.getInt("skipped", 0),
            failed = prefs.getInt("failed", 0),
            lastResult = prefs.getString("lastResult", "").orEmpty(),
            updatedAt = prefs.getLong("updatedAt", 0L),
            log = prefs.getString("log", "").orEmpty(),
        )
    }

    /**
     * Resets every counter and lastResult, and replaces the log with one line instead of
     * appending, so the previous run's log is dropped; history is untouched.
     */
    fun start(context: Context, direction: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("running", true)
            .putString("direction", direction)
            .putString("stage", "准备")
            .putString("message", "同步任务已开始")
            .putInt("completed", 0)
            .putInt("total", 0)
            .putInt("uploaded", 0)
            .putInt("skipped", 0)
            .putInt("failed", 0)
            .putString("lastResult", "")
            .putLong("updatedAt", System.currentTimeMillis())
            .putString("log", line("同步任务已开始"))
            .apply()
    }

    fun progress(
        context: Context,
        stage: String,
        message: String,
        completed: Int,
        total: Int,
        uploaded: Int,
        skipped: Int,
        failed: Int,
    ) {
        val old = read(context)
        // For example, a 5,990-character log plus a 20-character line gives 6,010 characters, and
        // the first 10 are dropped.
        val nextLog = (old.log + line(message)).takeLast(MAX_LOG_CHARS)
        // Negative counts are stored as zero; direction is not written, so the value from start
        // stays.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("running", true)
            .putString("stage", stage)
            .putString("message", message)
            .putInt("completed", completed.coerceAtLeast(0))
            .putInt("total", total.coerceAtLeast(0))
            .putInt("uploaded", uploaded.coerceAtLeast(0))
            .putInt("skipped", skipped.coerceAtLeast(0))
            .putInt("failed", failed.coerceAtLeast(0))
            .putLong("updatedAt", System.currentTimeMillis())
            .putString("log", nextLog)
            .apply()
    }

    fun finish(context: Context, success: Boolean, result: String) {
        val old = read(context)
        val stage = if (success) "完成" else "失败"
        val message = if (success) "同步已完成" else "同步失败"
        // A failed run adds one to the failed count from the last progress call; a successful run
        // keeps that count.
        val failed = if (success) old.failed else old.failed + 1
        val completedAt = System.currentTimeMillis()
        // The trimmed result is appended without a timestamp or trailing newline, unlike lines
        // built by line().
        val nextLog = (old.log + line(message) + result.trim()).takeLast(MAX_LOG_CHARS)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("running", false)
            .putString("stage", stage)
            .putString("message", message)
            .putInt("failed", failed)
            .putString("lastResult", result)
            .putLong("updatedAt", completedAt)
            .putString("log", nextLog)
            .apply()
        // The entry uses the completion time as both id and finishedAt and takes its counts from
        // the last progress call. It keeps at most 300 characters of the trimmed result, while
        // lastResult stores the result untrimmed.
        appendHistory(
            context,
            SyncHistoryItem(
                id = completedAt,
                direction = old.direction,
                finishedAt = completedAt,
                success = success,
                uploaded = old.uploaded,
                skipped = old.skipped,
                failed = failed,
                result = result.trim().take(300),
            ),
        )
    }

    /**
     * Counters stay as last reported, and unlike finish no history entry is written.
     */
    fun cancel(context: Context) {
        val old = read(context)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("running", false)
            .putString("stage", "已取消")
            .putString("message", "同步已停止")
            .putLong("updatedAt", System.currentTimeMillis())
            .putString("log", (old.log + line("同步已停止")).takeLast(MAX_LOG_CHARS))
            .apply()
    }

    /**
     * Running, stage and counters are left unchanged.
     */
    fun clearLog(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("log", "")
            .putString("lastResult", "")
            .putString(KEY_HISTORY, "[]")
            .apply()
    }

    fun readHistory(context: Context): List<SyncHistoryItem> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_HISTORY, "[]")
            ?: "[]"
        // Any parse failure yields an empty list instead of throwing. Elements that are not
        // objects are skipped, and missing fields get zero, false or the direction default.
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { index ->
                val item = array.optJSONObject(index) ?: return@mapNotNull null
                SyncHistoryItem(
                    id = item.optLong("id"),
                    direction = item.optString("direction", Direction.IGPSPORT_TO_ONELAP),
                    finishedAt = item.optLong("finishedAt"),
                    success = item.optBoolean("success", false),
                    uploaded = item.optInt("uploaded", 0),
                    skipped = item.optInt("skipped", 0),
                    failed = item.optInt("failed", 0),
                    result = item.optString("result", ""),
                )
            }
        }.getOrDefault(emptyList())
    }

    private fun appendHistory(context: Context, item: SyncHistoryItem) {
        // The new item goes first and the list is cut to 50, so the oldest entries drop off; the
        // whole history is rewritten each time.
        val items = (listOf(item) + readHistory(context)).take(MAX_HISTORY_ITEMS)
        val array = JSONArray()
        items.forEach { historyItem ->
            array.put(
                JSONObject()
                    .put("id", historyItem.id)
                    .put("direction", historyItem.direction)
                    .put("finishedAt", historyItem.finishedAt)
                    .put("success", historyItem.success)
                    .put("uploaded", historyItem.uploaded)
                    .put("skipped", historyItem.skipped)
                    .put("failed", historyItem.failed)
                    .put("result", historyItem.result),
            )
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_HISTORY, array.toString())
            .apply()
    }

    private fun line(message: String): String {
        // Only the time of day is logged, so lines from different days look alike.
        val time = SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(Date())
        return "[$time] $message\n"
    }
}
