/*
 * Serializable record of version, note and at; defaults let keys missing from input still decode.
 */
package xyz.belrolor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Correction(
    val version: Int = 0,
    val note: String = "",
    val at: String = "",
)
