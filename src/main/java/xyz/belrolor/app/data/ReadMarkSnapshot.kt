package xyz.belrolor.app.data

import kotlinx.serialization.Serializable

/**
 * One mark's display fields in serialized form. `title` and `tags` default to empty
 * when absent; `tags` is kept as a single raw string.
 */
@Serializable
data class ReadMarkSnapshot(
    val slug: String,
    val readAtEpoch: Long,
    val title: String = "",
    val tags: String = "",
)
