/*
 * Keeps a timestamped text log in private SharedPreferences: log appends one line and trims the
 * text, and read returns it, or an empty string when nothing was logged.
 */
package com.rennenia.data

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A bounded, timestamped log kept on the device; the diagnostic upload sends what read returns.
 */
object DiagnosticLogStore {
    private const val PREFS = "ride_sync_diagnostics"
    private const val KEY_LOG = "log"
    private const val MAX_LOG_CHARS = 20_000

    @JvmStatic
    @Synchronized
    fun log(context: Context, tag: String, message: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())
        // takeLast keeps the newest 20,000 characters, so a 19,990-character log plus a
        // 30-character line loses its first 20 characters, possibly in the middle of a line.
        val next = (prefs.getString(KEY_LOG, "").orEmpty() + "[$time] $tag: $message\n").takeLast(MAX_LOG_CHARS)
        prefs.edit().putString(KEY_LOG, next).apply()
    }

    fun read(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LOG, "").orEmpty()
}
