/*
 * Decoded user record; uid is required when decoding, and any other absent key becomes an empty
 * string.
 */
package xyz.belrolor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(
    val uid: String,
    val email: String = "",
    @SerialName("display_name") val displayName: String = "",
    val provider: String = "",
)
