package xyz.belrolor.app.data

import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl

class BelrolorHttp(
    private val base: String,
    private val json: Json,
) {
    private companion object

    suspend fun detail(slug: String): ContentDetail {
        // addPathSegment escapes the slug as one segment, so a slash or question mark in it cannot
        // add path levels or a query.
        val url = base.toHttpUrl().newBuilder()
            .addPathSegments("v1/content").addPathSegment(slug).build()
        // The request sits outside the try, so errors from get reach the caller unchanged; only
        // decoding failures become BadData.
        val body = get(url, false)
        // Any decoding failure, whatever its type, becomes ApiError.BadData without the original
        // cause.
        return try { decodeBody(body) { decodeDetail(json, it) } } catch (t: Throwable) {
            throw ApiError.BadData()
        }
    }

    suspend fun related(slug: String, limit: Int): List<ContentItem> {
        val url = base.toHttpUrl().newBuilder()
            .addPathSegments("v1/content").addPathSegment(slug).addPathSegment("related")
            .addQueryParameter("limit", limit.toString()).build()
        val body = get(url, false)
        return try {
            // Only the page's data list is returned; other page fields are dropped.
            decodeBody(body) { json.decodeFromString(FlashPage.serializer(), it) }.data
        } catch (t: Throwable) {
            throw ApiError.BadData()
        }
    }

    /** GET /v1/content?tag=&cursor=&limit= → FlashPage. */
    suspend fun tagList(tag: String, cursor: String?, limit: Int): FlashPage {
        val url = urlOf("/v1/content", mapOf(
            "tag" to tag, "cursor" to cursor, "limit" to limit.toString(),
        ))
        val body = get(url, false)
        return try {
            decodeBody(body) { json.decodeFromString(FlashPage.serializer(), it) }
        } catch (t: Throwable) {
            throw ApiError.BadData()
        }
    }

    /** GET /v1/daily → DailyPage.data. */
    suspend fun dailyReports(limit: Int): List<DailyReport> {
        val url = urlOf("/v1/daily", mapOf("limit" to limit.toString()))
        val body = get(url, false)
        return try {
            decodeBody(body) { json.decodeFromString(DailyPage.serializer(), it) }.data
        } catch (t: Throwable) {
            throw ApiError.BadData()
        }
    }

    /** GET /v1/tags?dim=k&limit= → TagEnvelope.data. */
    suspend fun popularTopics(limit: Int): List<PopularTag> {
        val url = urlOf("/v1/tags", mapOf("dim" to "k", "limit" to limit.toString()))
        val body = get(url, false)
        return try {
            decodeBody(body) { json.decodeFromString(TagEnvelope.serializer(), it) }.data
        } catch (t: Throwable) {
            throw ApiError.BadData()
        }
    }
}
