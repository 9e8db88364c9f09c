package xyz.belrolor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 活动列表响应壳。各字段均可缺省。 */
@Serializable
data class ActivityEnvelope(
    val data: List<ActivityItem> = emptyList(),
    @SerialName("server_time") val serverTime: String = "",
    @SerialName("data_as_of") val dataAsOf: String = "",
)
