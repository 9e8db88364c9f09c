package xyz.belrolor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An operator banner. */
@Serializable
data class OpsBanner(
    val title: String = "",
    @SerialName("image_url") val imageUrl: String = "",
    @SerialName("link_url") val linkUrl: String = "",
)
