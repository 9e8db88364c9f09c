package xyz.belrolor.app.data

import kotlinx.serialization.Serializable

/** AI 摘要响应。无 server_time/data_as_of。 */
@Serializable
data class AiSummary(
    val summary: String = "",
    val model: String = "",
    val cached: Boolean = false,
)
