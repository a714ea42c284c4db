/*
 * Click handler that wipes the stored Garmin auth, writes a diagnostic log entry, and resets the
 * login form by emptying both fields, closing editing and showing a non-error confirmation.
 */
package com.rennenia.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.rennenia.data.CredentialStore
import com.rennenia.data.DiagnosticLogStore

internal class GarminClearCredentials(
    private val store: CredentialStore,
    private val context: Context,
    private val onChanged: () -> Unit,
    private val loginName: MutableState<String>,
    private val loginPassword: MutableState<String>,
    private val editing: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val isError: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        store.clearGarminAuth()
        DiagnosticLogStore.log(context, "settings", "clear garmin credentials")
        loginName.value = ""
        loginPassword.value = ""
        editing.value = false
        message.value = "Garmin Connect 已清除"
        isError.value = false
        // Runs last, so the caller is notified only after every field is already reset.
        onChanged()
    }
}
