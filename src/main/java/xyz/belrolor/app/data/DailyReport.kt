package xyz.belrolor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 每日报告。缺省字段在反序列化时取默认值。
 */
@Serializable
data class DailyReport(
    val id: Long = 0L,
    val day: String = "",
    val title: String = "",
    val body: String = "",
    val slot: String = "",
    @SerialName("updated_at") val updatedAt: String = "",
)
