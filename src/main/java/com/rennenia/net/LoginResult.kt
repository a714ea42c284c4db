/*
 * Pairs an access token with its associated email address.
 */
package com.rennenia.net

data class LoginResult(
    val accessToken: String,
    val email: String
)
