package xyz.belrolor.app.data

import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl

// This file shows part of the BelrolorHttp class. It covers the calls that mark notifications as read,
// fetch an AI summary, and fetch a content item's series list and series detail.
// Members used here, declared in other parts of the class:
//   private suspend fun get(url: HttpUrl, forceNetwork: Boolean = false, token: String? = null): String
//   private suspend fun <T> decodeBody(body: String, parse: (String) -> T): T
//   private suspend fun send(method: String, url: HttpUrl, body: String, token: String): Pair<Int, String>
class BelrolorHttp(
    private val base: String,
    private val json: Json,
) {

    /**
     * Marks notifications as read. Pass [ids] to mark a subset, or
     * [all]=true to mark every notification for the account.
     * Returns the number of notifications the server updated.
     */
    suspend fun markNotificationsRead(
        token: String,
        ids: List<Long>,
        all: Boolean,
    ): Int {
        val url = base.toHttpUrl().newBuilder()
            .addPathSegments("v1/me/notifications/read").build()
        // With all=true the ids list is ignored. Otherwise the ids are Longs, so joining them
        // gives valid JSON numbers with no quoting: [3, 7] becomes {"ids":[3,7]}, and an empty
        // list sends {"ids":[]}.
        val body = if (all) """{"all":true}"""
        else buildString {
            append("""{"ids":[""")
            append(ids.joinToString(","))
            append("]}")
        }
        val (code, raw) = send("POST", url, body, token)
        // Only 200 counts as success. Any other status, including other 2xx codes, throws Server
        // with that code.
        if (code != 200) throw ApiError.Server(code)
        // Any decode or shape failure is turned into BadData, and the original cause is dropped.
        return runCatching {
            decodeBody(raw) { json.decodeFromString(ReadEnvelope.serializer(), it) }.data.updated
        }.getOrElse { throw ApiError.BadData() }
    }

    /**
     * The cached AI summary for one content item (requested with
     * `cached=1`). A 404 means no summary is available and is the
     * normal, quiet outcome: null, not an error.
     */
    suspend fun aiSummary(slug: String): AiSummary? {
        // addPathSegment encodes the slug as one segment, so a "/" in it cannot add path levels.
        val url = base.toHttpUrl().newBuilder()
            .addPathSegments("v1/content").addPathSegment(slug)
            .addPathSegment("summary").addQueryParameter("cached", "1").build()
        val body = try {
            get(url)
        } catch (e: ApiError.Server) {
            // Only a 404 becomes null. Any other server status, and any non-Server error from get,
            // reaches the caller unchanged.
            if (e.code == 404) return null else throw e
        }
        return runCatching {
            decodeBody(body) { decodeAiSummary(json, it) }
        }.getOrElse { throw ApiError.BadData() }
    }

    /**
     * The series this content item belongs to — GET
     * `/v1/content/{slug}/series` → `{data:[…]}`. The slug is
     * URL-encoded as a single path segment.
     */
    suspend fun seriesForContent(slug: String): List<Series> {
        val url = base.toHttpUrl().newBuilder()
            .addPathSegments("v1/content").addPathSegment(slug)
            .addPathSegment("series").build()
        // Transport and status errors from get pass through. Only decoding failures become
        // BadData.
        val body = get(url)
        return runCatching {
            decodeBody(body) { json.decodeFromString(SeriesEnvelope.serializer(), it) }.data
        }.getOrElse { throw ApiError.BadData() }
    }

    /**
     * One series by slug — GET `/v1/series/{slug}` → `{data:{…}}`.
     */
    suspend fun seriesDetail(slug: String): SeriesDetail {
        val url = base.toHttpUrl().newBuilder()
            .addPathSegments("v1/series").addPathSegment(slug).build()
        val body = get(url)
        return runCatching {
            decodeBody(body) {
                json.decodeFromString(ObjectEnvelope.serializer(SeriesDetail.serializer()), it)
            }.data
        }.getOrElse { throw ApiError.BadData() }
    }
}
