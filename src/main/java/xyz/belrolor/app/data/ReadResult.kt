package xyz.belrolor.app.data

import kotlinx.serialization.Serializable

/** Reply carrying how many rows were updated; defaults to 0 when absent. */
@Serializable
data class ReadResult(
    val updated: Int = 0,
)
