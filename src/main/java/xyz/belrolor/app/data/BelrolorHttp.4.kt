package xyz.belrolor.app.data

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl

/** HTTP client for the Belrolor API. */
class BelrolorHttp(
    private val base: String,
    private val json: Json,
) {
    private companion object

    /** Financing items, at most [limit]. Throws [ApiError.BadData] when the reply cannot be decoded. */
    suspend fun financing(limit: Int): List<FinancingItem> {
        // limit is sent as text with no range applied here.
        val body = get(urlOf("/v1/financing", mapOf("limit" to "$limit")))
        // Any failure while decoding, not just a malformed body, is rethrown as BadData.
        return runCatching {
            decodeBody(body) { json.decodeFromString(FinancingEnvelope.serializer(), it) }.data
        }.getOrElse { throw ApiError.BadData() }
    }

    /** Report a piece of content. Resolves true on 201. Sent with an empty token. */
    suspend fun report(slug: String, kind: String, reason: String, contact: String): Boolean {
        val payload = json.encodeToString(
            mapOf("slug" to slug, "kind" to kind, "reason" to reason, "contact" to contact)
        )
        // The reply body is ignored. Any status but 201 resolves false rather than throwing.
        val (status, _) = send("POST", urlOf("/v1/reports"), payload, "")
        return status == 201
    }

    /** One page of comments under a piece of content, starting at [cursor]. */
    suspend fun comments(slug: String, cursor: String?, limit: Int, token: String?): CommentPage {
        // addPathSegment percent-encodes the slug, so a slash in it stays inside one segment. A
        // null cursor still adds a bare "cursor" name with no value.
        val body = get(
            base.toHttpUrl().newBuilder()
                .addPathSegments("v1/content")
                .addPathSegment(slug)
                .addPathSegment("comments")
                .addQueryParameter("cursor", cursor)
                .addQueryParameter("limit", "$limit")
                .build(),
            false,
            token,
        )
        return runCatching {
            decodeBody(body) { json.decodeFromString(CommentPage.serializer(), it) }
        }.getOrElse { throw ApiError.BadData() }
    }

    /** Post a comment under a piece of content. Resolves the created comment on 201. */
    suspend fun postComment(slug: String, text: String, token: String): Comment {
        val url = base.toHttpUrl().newBuilder()
            .addPathSegments("v1/content")
            .addPathSegment(slug)
            .addPathSegment("comments")
            .build()
        val payload = json.encodeToString(mapOf("body" to text))
        val (status, responseBody) = send("POST", url, payload, token)
        if (status != 201) throw ApiError.Server(status)
        // The status is checked first, so only a 201 reply reaches decoding. Any decode failure
        // becomes BadData and its cause is dropped.
        return runCatching {
            decodeBody(responseBody) { decodePostedComment(json, it) }
        }.getOrElse { throw ApiError.BadData() }
    }

    /** Delete a comment. Resolves whether one was actually removed: 404 gives false, any status
     *  other than 204 or 404 throws [ApiError.Server]. */
    suspend fun deleteComment(id: Long, token: String): Boolean {
        val url = base.toHttpUrl().newBuilder()
            .addPathSegments("v1/comments")
            .addPathSegment(id.toString())
            .build()
        val (status, _) = send("DELETE", url, null, token)
        return when (status) {
            204 -> true
            404 -> false
            else -> throw ApiError.Server(status)
        }
    }
}
