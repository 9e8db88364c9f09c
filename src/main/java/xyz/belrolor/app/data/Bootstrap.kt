package xyz.belrolor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Static labels + risk disclaimer. */
@Serializable
data class Bootstrap(
    val columns: List<Labelled> = emptyList(),
    @SerialName("event_types") val eventTypes: List<Labelled> = emptyList(),
    val topics: List<Labelled> = emptyList(),
    val coins: List<String> = emptyList(),
    val lang: String = "zh",
    @SerialName("risk_disclaimer") val riskDisclaimer: String = "以上内容不构成投资建议。",
    @SerialName("risk_lines") val riskLines: List<String> = FallbackRiskLines,
)
