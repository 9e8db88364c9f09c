package xyz.belrolor.app.data

import kotlinx.serialization.Serializable

/** Popular tags response wrapper. */
@Serializable
data class TagEnvelope(
    val data: List<PopularTag> = emptyList(),
)
