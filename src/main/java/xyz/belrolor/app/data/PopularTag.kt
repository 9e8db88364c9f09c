package xyz.belrolor.app.data

import kotlinx.serialization.Serializable

/** A popular tag token with its label and hit count. */
@Serializable
data class PopularTag(
    val tag: String = "",
    val label: String = "",
    val hits: Int = 0,
)
