package xyz.belrolor.app.data

import kotlinx.serialization.json.Json

class BelrolorHttp(
    private val json: Json,
) {

    private companion object

    // A body that cannot be decoded is reported as BadData; request failures propagate unchanged.
    @Throws(ApiError.BadData::class)
    suspend fun banners(position: String): List<OpsBanner> {
        val body = get(urlOf("/v1/banners", mapOf("position" to position)), false)
        return runCatching {
            decodeBody(body) { json.decodeFromString(BannerPage.serializer(), it) }.data
        }.getOrElse { throw ApiError.BadData() }
    }

    /**
     * Same contract as banners: only the decoding step sits inside runCatching, so errors from get
     * propagate as thrown.
     */
    @Throws(ApiError.BadData::class)
    suspend fun metrics(): List<MarketMetric> {
        val body = get(urlOf("/v1/metrics"), false)
        return runCatching {
            decodeBody(body) { json.decodeFromString(MetricPage.serializer(), it) }.data
        }.getOrElse { throw ApiError.BadData() }
    }

    /**
     * Unlike the other calls, this returns the decoded page itself rather than its data list.
     */
    suspend fun search(query: String, cursor: String, limit: Int): FlashPage {
        val body = get(
            urlOf(
                "/v1/search",
                mapOf("q" to query, "cursor" to cursor, "limit" to limit.toString()),
            ),
            false,
        )
        // Any exception thrown while decoding becomes BadData, and its original cause is not
        // attached.
        return runCatching {
            decodeBody(body) { json.decodeFromString(FlashPage.serializer(), it) }
        }.getOrElse { throw ApiError.BadData() }
    }

    suspend fun calendar(from: String, to: String, type: String): List<CalendarItem> {
        val body = get(
            urlOf(
                "/v1/calendar",
                mapOf("from" to from, "to" to to, "type" to type),
            ),
            false,
        )
        return runCatching {
            decodeBody(body) {
                json.decodeFromString(CalendarEnvelope.serializer(), it)
            }.data
        }.getOrElse { throw ApiError.BadData() }
    }

    suspend fun events(limit: Int): List<ActivityItem> {
        // Limit is sent as its decimal text without any range check, so zero or negative values
        // reach the server unchanged.
        val body = get(urlOf("/v1/events", mapOf("limit" to limit.toString())), false)
        return runCatching {
            decodeBody(body) { json.decodeFromString(ActivityEnvelope.serializer(), it) }.data
        }.getOrElse { throw ApiError.BadData() }
    }
}
