/*
 * A serializable record whose three fields all have defaults, so JSON that lacks any of their keys
 * still decodes.
 */
package xyz.belrolor.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class Block(
    val t: String = "p",
    val x: String = "",
    val items: List<JsonElement> = emptyList(),
)
