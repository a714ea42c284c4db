/*
 * Writes a diagnostic entry, then opens OnelapLoginActivity from the given context.
 */
package com.rennenia.ui

import android.content.Context
import android.content.Intent
import com.rennenia.data.DiagnosticLogStore

internal class OpenOnelapAuthAction(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        DiagnosticLogStore.log(context, "settings", "open onelap auth")
        context.startActivity(Intent(context, OnelapLoginActivity::class.java))
    }
}
