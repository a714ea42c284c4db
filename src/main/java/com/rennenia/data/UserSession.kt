/*
 * Login state, where a non-blank access token alone means logged in.
 */
package com.rennenia.data

data class UserSession(
    val email: String = "",
    val accessToken: String = "",
    val backendUrl: String = DEFAULT_BACKEND_URL
) {
    fun isLoggedIn() = accessToken.isNotBlank()
}
