/*
 * Serializable session data whose snake_case keys map to properties through SerialName.
 */
package xyz.belrolor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * sessionToken and uid have no defaults, so decoding fails without them.
 */
@Serializable
data class LoginResponse(
    @SerialName("session_token") val sessionToken: String,
    val uid: String,
    val email: String = "",
    @SerialName("display_name") val displayName: String = "",
    @SerialName("expires_at") val expiresAt: String = "",
)
