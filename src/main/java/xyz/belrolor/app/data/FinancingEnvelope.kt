package xyz.belrolor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The structured funding response body: `data + server_time + data_as_of`.
 */
@Serializable
data class FinancingEnvelope(
  val data: List<FinancingItem> = emptyList(),
  @SerialName("server_time") val serverTime: String = "",
  @SerialName("data_as_of") val dataAsOf: String = "",
)
