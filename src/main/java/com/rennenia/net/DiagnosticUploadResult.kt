/*
 * Pairs an upload identifier with its accompanying message text.
 */
package com.rennenia.net

data class DiagnosticUploadResult(
    val id: String,
    val message: String
)
