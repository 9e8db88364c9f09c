/*
 * Decoded page of market metrics; each field defaults, so absent JSON keys give empty values.
 */
package xyz.belrolor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MetricPage(
    val data: List<MarketMetric> = emptyList(),
    @SerialName("server_time") val serverTime: String = "",
    /** 数据截至时间。 */
    @SerialName("data_as_of") val dataAsOf: String = "",
)
