/*
 * Serializable value-label pair with a major flag; missing fields decode to defaults.
 */
package xyz.belrolor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Labelled(
    val value: String = "",
    val label: String = "",
    val major: Boolean = false,
)
