package xyz.belrolor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Calendar response wrapper: flat list + server metadata. */
@Serializable
data class CalendarEnvelope(
    val data: List<CalendarItem> = emptyList(),
    @SerialName("server_time") val serverTime: String = "",
    @SerialName("data_as_of") val dataAsOf: String = "",
)
