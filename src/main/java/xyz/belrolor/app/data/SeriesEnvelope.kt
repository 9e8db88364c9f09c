/*
 * Wraps the series list found under a JSON data key, defaulting to empty.
 */
package xyz.belrolor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SeriesEnvelope(
    val data: List<Series> = emptyList(),
)
