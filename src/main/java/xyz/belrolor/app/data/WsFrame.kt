package xyz.belrolor.app.data

import kotlinx.serialization.Serializable

/**
 * Envelope frame yielded by the WebSocket stream: a frame [type] and an
 * optional [item].
 */
@Serializable
data class WsFrame(
    val type: String = "",
    val item: ContentItem? = null,
)
