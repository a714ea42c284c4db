/*
 * Derives a stable per-install device id by hashing the package name together with either the
 * platform ANDROID_ID or, when that is blank or rejected, a random UUID kept in private
 * preferences. deviceId drives fallbackUuid and sha256, and shortId trims a finished id for
 * display.
 */
package com.rennenia.data

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest
import java.util.UUID

object DeviceIdentityStore {
    private const val PREFS = "ride_sync_device_identity"
    private const val FALLBACK_KEY = "fallback_uuid"
    private const val BROKEN_ANDROID_ID = ""

    fun deviceId(context: Context): String {
        val appContext = context.applicationContext
        val androidId = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
            ?.trim()
            .orEmpty()
        // The prefixes keep the two sources apart, so a fallback UUID never hashes to the same
        // input as a real ANDROID_ID.
        val base = if (androidId.isBlank() || androidId == BROKEN_ANDROID_ID) {
            "fallback:${fallbackUuid(appContext)}"
        } else {
            "android-id:$androidId"
        }
        return sha256("rennenia:android:${appContext.packageName}:$base")
    }

    fun shortId(deviceId: String): String = if (deviceId.length <= 12) deviceId else deviceId.substring(0, 12)

    private fun fallbackUuid(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val existing = prefs.getString(FALLBACK_KEY, "").orEmpty()
        // Once stored, the same UUID returns on every later call, so the id stays stable until app
        // data is cleared.
        if (existing.isNotBlank()) return existing
        val generated = UUID.randomUUID().toString()
        prefs.edit().putString(FALLBACK_KEY, generated).apply()
        return generated
    }

    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        // Masking with 0xff turns a negative byte such as -1 into 255, written as ff; 32 digest
        // bytes give 64 lowercase hex characters.
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
