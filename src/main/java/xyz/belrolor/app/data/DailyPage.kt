/*
 * Serializable page holding DailyReport items plus server_time and data_as_of strings read from
 * snake_case keys; every field defaults when absent.
 */
package xyz.belrolor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DailyPage(
    val data: List<DailyReport> = emptyList(),
    @SerialName("server_time") val serverTime: String = "",
    @SerialName("data_as_of") val dataAsOf: String = "",
)
