package xyz.belrolor.app.data

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl

class BelrolorHttp internal constructor(
    /** API origin. */
    val base: String,
    private val json: Json,
) {
    private companion object

    /** Reaction summary for a content item; the token is optional. Undecodable bodies become [ApiError.BadData]. */
    suspend fun reactions(slug: String, token: String?): ReactionSummary {
            // addPathSegment percent-encodes the slug, so a slash in it stays inside one segment.
            // A base that is not an http(s) URL throws before any request.
            val url = base.toHttpUrl().newBuilder()
                .addPathSegments("v1/content").addPathSegment(slug).addPathSegment("reactions").build()
            val body = get(url, false, token)
            return runCatching { decodeBody(body) { raw -> decodeReactionSummary(json, raw) } }
                .getOrElse { throw ApiError.BadData() }
        }

    /** Sets a reaction with a PUT of the wanted kind and returns the updated summary. */
    suspend fun toggleReaction(slug: String, kind: String, token: String): ReactionSummary {
            val url = base.toHttpUrl().newBuilder()
                .addPathSegments("v1/content").addPathSegment(slug).addPathSegment("reactions").build()
            // A kind of "like" gives the body {"kind":"like"}.
            val body = json.encodeToString(mapOf("kind" to kind))
            val (code, raw) = send("PUT", url, body, token)
            // Only 200 counts as success, so any other status, other 2xx codes included, becomes
            // ApiError.Server.
            if (code != 200) throw ApiError.Server(code)
            return runCatching { decodeBody(raw) { r -> decodeReactionSummary(json, r) } }
                .getOrElse { throw ApiError.BadData() }
        }

    /** One page of the member's in-app notifications. */
    suspend fun notifications(cursor: String?, limit: Int, token: String): NotificationEnvelope {
            // A null cursor still adds a bare "cursor" name with no value; limit is sent as given,
            // unchecked.
            val url = base.toHttpUrl().newBuilder().addPathSegments("v1/me/notifications")
                .addQueryParameter("cursor", cursor).addQueryParameter("limit", limit.toString()).build()
            val body = get(url, forceNetwork = false, token = token)
            return runCatching { decodeBody(body) { raw -> json.decodeFromString<NotificationEnvelope>(raw) } }
                .getOrElse { throw ApiError.BadData() }
        }

    /** Unread notification count. */
    suspend fun notificationUnread(token: String): Int {
            val url = base.toHttpUrl().newBuilder().addPathSegments("v1/me/notifications/unread").build()
            val body = get(url, forceNetwork = false, token = token)
            // The count is read inside runCatching, so any decode failure maps to BadData.
            return runCatching { decodeBody(body) { raw -> json.decodeFromString<UnreadEnvelope>(raw) }.data.count }
                .getOrElse { throw ApiError.BadData() }
        }

}
