/*
 * Wraps the app's JSON HTTP API: each typed method builds a URL, fetches the body and decodes it
 * into a model, and turns any decode failure into ApiError.BadData. Reads go through get(), which
 * adds the language parameter and an If-None-Match header, and which can fall back to an
 * in-process copy of the last good response when the network fails. Writes go through send, which
 * yields a status and a body, and each caller checks the status itself. The device and session
 * methods build OkHttp requests directly and handle errors their own way. State shared by all
 * methods is the mutable lang, one lazily built OkHttpClient with a disk cache, and the two copy
 * maps guarded by copyLock.
 */
package xyz.belrolor.app.data

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Create one instance per base URL and reuse it, so the lazy client, its disk cache and the
 * response copies are shared by all calls.
 */
class BelrolorHttp(
    baseUrl: String,
    cacheDir: File,
) {
    /**
     * urlOf appends paths that start with "/" to this value by plain string concatenation. The
     * other methods add path segments to it through HttpUrl.Builder instead.
     */
    private val base = baseUrl

    /**
     * 内容语言。切换时广播 [langFlow]；为 "en" 时请求附带 lang=en。
     */
    @Volatile var lang: String = "zh"
        set(v) {
            // The field is written before the flow is updated, so a collector that reacts to the
            // new value and starts a request already sees the new lang in withLang.
            field = v
            // MutableStateFlow ignores a value equal to the current one, so setting the same
            // language twice emits nothing.
            langChanges.value = v
        }
    /**
     * The initial value is read from lang's initializer, which assigns the field directly without
     * the setter, so langChanges does not need to exist yet at that point.
     */
    private val langChanges = MutableStateFlow(lang)
    /**
     * Exposed as a read-only Flow. New collectors get the current language first and then every
     * change.
     */
    fun langFlow(): Flow<String> = langChanges

    private val json = belrolorJson

    /**
     * Content type for the request bodies that registerDevice, loginFirebase and logout build
     * directly.
     */
    internal val jsonType = "application/json; charset=utf-8".toMediaType()

    // 延迟：首个请求时才构建客户端
    internal val client by lazy {
        // The default lazy is synchronized, so concurrent first calls still build only one client.
        // mkdirs runs when the client is built, and the disk cache is limited to 32 MiB.
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .cache(Cache(File(cacheDir, "http").apply { mkdirs() }, 32L * 1024 * 1024))
            .build()
    }

    /**
     * 离线后备副本：进程内为每个 GET 留一份响应文本及其 ETag。有界（最近
     * [COPY_CACHE_ENTRIES] 条，按访问序淘汰最旧）。失败请求不写入。
     */
    private val copyLock = Any()
    /**
     * The third constructor argument true makes this an access-ordered map, so every read or write
     * moves the key to the end. keepCopy depends on this to find the least recently used entry at
     * the front.
     */
    private val etags = LinkedHashMap<String, String>(16, 0.75f, true)
    /**
     * Keyed by the same full URL string as etags, including any lang=en parameter, so the Chinese
     * and English copies of one endpoint are stored separately.
     */
    private val bodies = LinkedHashMap<String, String>(16, 0.75f, true)

    /**
     * Only "en" changes the URL. Any other value, including the default "zh", leaves it as it is.
     * For example, /v1/flash?limit=20 becomes /v1/flash?limit=20&lang=en.
     */
    private fun withLang(url: HttpUrl): HttpUrl =
        if (lang == "en") url.newBuilder().addQueryParameter("lang", "en").build() else url

    /**
     * Reads are synchronized because an access-ordered map is modified even by get, and get() runs
     * on IO threads concurrently.
     */
    private fun cachedEtag(key: String): String? = synchronized(copyLock) { etags[key] }
    private fun cachedBody(key: String): String? = synchronized(copyLock) { bodies[key] }

    /**
     * Called only after a 2xx response, so error bodies never replace a good copy.
     */
    private fun keepCopy(key: String, body: String, etag: String?) = synchronized(copyLock) {
        bodies[key] = body
        // When a fresh response has no ETag, the old tag is dropped. Otherwise a later request
        // would send an If-None-Match that no longer matches the stored body.
        if (etag != null) etags[key] = etag else etags.remove(key)
        // 有界：LinkedHashMap 按访问序，超了淘汰最旧
        while (bodies.size > COPY_CACHE_ENTRIES) {
            // Because the map is in access order, the first key is the least recently used one.
            // With the limit of 128, adding a 129th URL removes that key from both maps, so bodies
            // and etags keep the same keys.
            val eldest = bodies.keys.first()
            bodies.remove(eldest)
            etags.remove(eldest)
        }
    }

    /** GET 带 ETag 复核：有副本时发 If-None-Match，304 时以本地副本当体；成功则
     * keepCopy 更新副本与 ETag。[forceNetwork] 跳过磁盘缓存层。网络失败：有副本用副本，
     * 无副本才抛 Offline（forceNetwork 时则一律抛 Offline，不拿副本冒充新鲜内容）。 */
    private suspend fun get(url: HttpUrl, forceNetwork: Boolean = false, token: String? = null): String =
     withContext(Dispatchers.IO) {
        // This string serves both as the request URL and as the copy key, so the language decided
        // here is the one the copy is stored under.
        val key = withLang(url).toString()
        val req = Request.Builder().url(key)
            .header("Accept", "application/json")
            .header("User-Agent", "BelrolorApp/0.1 (Android)")
            .apply {
                // A null or empty token sends no Authorization header. This is how report() gets
                // through send without credentials.
                if (!token.isNullOrEmpty()) header("Authorization", "Bearer $token")
                // The conditional header is only added while a copy is held, so a 304 can normally
                // be answered from bodies.
                cachedEtag(key)?.let { header("If-None-Match", it) }
                // FORCE_NETWORK stops OkHttp from answering from its disk cache. The in-memory
                // copy is still used for If-None-Match.
                if (forceNetwork) cacheControl(CacheControl.FORCE_NETWORK)
            }
            .build()
        try {
            client.newCall(req).execute().use { resp ->
                when {
                    // If the copy was evicted after its ETag was read, this IOException goes to
                    // the catch below. That finds no copy and throws Offline.
                    resp.code == 304 -> cachedBody(key) ?: throw IOException("304 但本地无副本")
                    !resp.isSuccessful -> throw ApiError.Server(resp.code)  // 出错不做背书
                    else -> {
                        // A missing body is treated as an empty string and stored as the copy like
                        // any other body.
                        val body = resp.body?.string() ?: ""
                        // resp.header returns null when the server sends no ETag, and keepCopy
                        // then drops any stored tag for this key.
                        keepCopy(key, body, resp.header("ETag"))
                        body
                    }
                }
            }
        } catch (e: IOException) {
            Log.w(TAG, "请求失败 url=$key fallback=${cachedBody(key) != null}", e)
            // With forceNetwork, a stale copy is never returned, even when one exists. Without it,
            // the copy is returned in place of fresh content.
            when { forceNetwork -> throw ApiError.Offline()
                   else -> cachedBody(key) ?: throw ApiError.Offline() }
        }
    }

    // 解码在 IO 上进行
    private suspend fun <T> decodeBody(body: String, parse: (String) -> T): T =
     withContext(Dispatchers.IO) {
        // Any Exception from the parser, whether a serialization, cast or missing-field error,
        // becomes BadData. Callers wrap this call again, so they report BadData in either case.
        try { parse(body) } catch (e: Exception) { throw ApiError.BadData() }
    }

    /**
     * Query entries with empty values are skipped. For example, cursor="" on a first page adds no
     * cursor parameter at all.
     */
    private fun urlOf(path: String, query: Map<String, String> = emptyMap()): HttpUrl {
        // toHttpUrl throws IllegalArgumentException if base + path is not a valid http or https
        // URL.
        val b = (base + path).toHttpUrl().newBuilder()
        query.forEach { (k, v) -> if (v.isNotEmpty()) b.addQueryParameter(k, v) }
        return b.build()
    }

    suspend fun flash(
        // 内容流来自两个端点：column 为空或 "flash" 打 /v1/flash，其余打 /v1/articles 并带 column
        column: String,
        coin: String, type: String, cursor: String, limit: Int,
        tag: String = "",
    ): FlashPage {
        // An empty column counts as the flash feed, so flash("", …) and flash("flash", …) send the
        // same request.
        val isFlash = column.isEmpty() || column == "flash"
        val path = if (isFlash) {
            "/v1/flash"
        } else {
            "/v1/articles"
        }
        // Empty coin, type, cursor or tag values are later dropped by urlOf. column is sent only
        // to /v1/articles.
        val query = buildMap {
            put("coin", coin); put("type", type); put("cursor", cursor)
            put("limit", limit.toString()); put("tag", tag)
            if (!isFlash) put("column", column)
        }
        val body = get(urlOf(path, query), forceNetwork = false)
        return runCatching {
            decodeBody(body) { json.decodeFromString(FlashPage.serializer(), it) }
        }.getOrElse { throw ApiError.BadData() }
    }

    suspend fun detail(slug: String): ContentDetail {
        // addPathSegment percent-encodes the slug as one segment, so a "/" inside it cannot add
        // extra path levels.
        val url = base.toHttpUrl().newBuilder()
            .addPathSegments("v1/content").addPathSegment(slug).build()
        val body = get(url, false)
        return try { decodeBody(body) { json.decodeDetail(it) } } catch (t: Throwable) {
            throw ApiError.BadData()
        }
    }

    /**
     * Related items come back in the same envelope as a feed page, and only its data list is
     * returned.
     */
    suspend fun related(slug: String, limit: Int): List<ContentItem> {
        val url = base.toHttpUrl().newBuilder()
            .addPathSegments("v1/content").addPathSegment(slug).addPathSegment("related")
            .addQueryParameter("limit", limit.toString()).build()
        val body = get(url, false)
        return try {
            decodeBody(body) { json.decodeFromString(FlashPage.serializer(), it) }.data
        } catch (t: Throwable) {
            throw ApiError.BadData()
        }
    }

    /** GET /v1/content?tag=&cursor=&limit= → FlashPage. */
    suspend fun tagList(tag: String, cursor: String?, limit: Int): FlashPage {
        // A null cursor becomes "", which urlOf then leaves out, so the first page has no cursor
        // parameter.
        val url = urlOf("/v1/content", mapOf(
            "tag" to tag, "cursor" to cursor.orEmpty(), "limit" to limit.toString(),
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
        // dim is always sent as "k". Only limit comes from the caller.
        val url = urlOf("/v1/tags", mapOf("dim" to "k", "limit" to limit.toString()))
        val body = get(url, false)
        return try {
            decodeBody(body) { json.decodeFromString(TagEnvelope.serializer(), it) }.data
        } catch (t: Throwable) {
            throw ApiError.BadData()
        }
    }


    // A body that cannot be decoded is reported as BadData; request failures propagate unchanged.
    @Throws(ApiError.BadData::class)
    suspend fun banners(position: String): List<OpsBanner> {
        // Request errors from get() are raised before runCatching starts, so they reach the caller
        // unchanged.
        val body = get(urlOf("/v1/banners", mapOf("position" to position)), false)
        return runCatching {
            decodeBody(body) { json.decodeFromString(BannerPage.serializer(), it) }.data
        }.getOrElse { throw ApiError.BadData() }
    }

    @Throws(ApiError.BadData::class)
    suspend fun metrics(): List<MarketMetric> {
        // urlOf with no query map builds the bare path.
        val body = get(urlOf("/v1/metrics"), false)
        return runCatching {
            decodeBody(body) { json.decodeFromString(MetricPage.serializer(), it) }.data
        }.getOrElse { throw ApiError.BadData() }
    }

    /**
     * An empty query or cursor is dropped by urlOf, so a search with an empty q sends no q
     * parameter.
     */
    suspend fun search(query: String, cursor: String, limit: Int): FlashPage {
        val body = get(
            urlOf(
                "/v1/search",
                mapOf("q" to query, "cursor" to cursor, "limit" to limit.toString()),
            ),
            false,
        )
        return runCatching {
            decodeBody(body) { json.decodeFromString(FlashPage.serializer(), it) }
        }.getOrElse { throw ApiError.BadData() }
    }

    suspend fun calendar(from: String, to: String, type: String): List<CalendarItem> {
        // Empty from, to or type values are left out of the URL by urlOf.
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
        // Only limit is sent. It is never empty, so urlOf always keeps it.
        val body = get(urlOf("/v1/events", mapOf("limit" to limit.toString())), false)
        return runCatching {
            decodeBody(body) { json.decodeFromString(ActivityEnvelope.serializer(), it) }.data
        }.getOrElse { throw ApiError.BadData() }
    }

    /** Financing items, at most [limit]. Throws [ApiError.BadData] when the reply cannot be decoded. */
    suspend fun financing(limit: Int): List<FinancingItem> {
        // Uses get's default forceNetwork=false, so this behaves like the other read calls.
        val body = get(urlOf("/v1/financing", mapOf("limit" to "$limit")))
        return runCatching {
            decodeBody(body) { json.decodeFromString(FinancingEnvelope.serializer(), it) }.data
        }.getOrElse { throw ApiError.BadData() }
    }

    /** Report a piece of content. Resolves true on 201. Sent with an empty token. */
    suspend fun report(slug: String, kind: String, reason: String, contact: String): Boolean {
        // encodeToString infers a Map<String, String> serializer for this map.
        val payload = json.encodeToString(
            mapOf("slug" to slug, "kind" to kind, "reason" to reason, "contact" to contact)
        )
        // The empty token means no Authorization header is sent. The response body is ignored.
        val (status, _) = send("POST", urlOf("/v1/reports"), payload, "")
        // Only 201 counts as success. Any other status resolves to false rather than throwing.
        return status == 201
    }

    /** One page of comments under a piece of content, starting at [cursor]. */
    suspend fun comments(slug: String, cursor: String?, limit: Int, token: String?): CommentPage {
        // OkHttp's addQueryParameter with a null cursor adds the name with no value
        // (…?cursor&limit=…), unlike urlOf, which drops empty values.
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
        // The status is checked before decoding, so an error body is never parsed as a comment.
        if (status != 201) throw ApiError.Server(status)
        return runCatching {
            decodeBody(responseBody) { json.decodePostedComment(it) }
        }.getOrElse { throw ApiError.BadData() }
    }

    /** Delete a comment. Resolves whether one was actually removed: 404 gives false, any status
     *  other than 204 or 404 throws [ApiError.Server]. */
    suspend fun deleteComment(id: Long, token: String): Boolean {
        val url = base.toHttpUrl().newBuilder()
            .addPathSegments("v1/comments")
            .addPathSegment(id.toString())
            .build()
        // A DELETE is sent with no body.
        val (status, _) = send("DELETE", url, null, token)
        return when (status) {
            204 -> true
            404 -> false
            else -> throw ApiError.Server(status)
        }
    }

    /** Reaction summary for a content item; the token is optional. Undecodable bodies become [ApiError.BadData]. */
    suspend fun reactions(slug: String, token: String?): ReactionSummary {
            val url = base.toHttpUrl().newBuilder()
                .addPathSegments("v1/content").addPathSegment(slug).addPathSegment("reactions").build()
            // Passing the token only changes the headers, so the same URL shares one copy whether
            // or not a token is given.
            val body = get(url, false, token)
            return runCatching { decodeBody(body) { raw -> json.decodeReactionSummary(raw) } }
                .getOrElse { throw ApiError.BadData() }
        }

    /** Sets a reaction with a PUT of the wanted kind and returns the updated summary. */
    suspend fun toggleReaction(slug: String, kind: String, token: String): ReactionSummary {
            val url = base.toHttpUrl().newBuilder()
                .addPathSegments("v1/content").addPathSegment(slug).addPathSegment("reactions").build()
            // The body is {"kind": …}. Any status other than 200 is a Server error, even another
            // 2xx.
            val body = json.encodeToString(mapOf("kind" to kind))
            val (code, raw) = send("PUT", url, body, token)
            if (code != 200) throw ApiError.Server(code)
            return runCatching { decodeBody(raw) { r -> json.decodeReactionSummary(r) } }
                .getOrElse { throw ApiError.BadData() }
        }

    /** One page of the member's in-app notifications. */
    suspend fun notifications(cursor: String?, limit: Int, token: String): NotificationEnvelope {
            // A null cursor adds a bare "cursor" parameter through OkHttp's builder.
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
            // Only the count field of the envelope's data is returned.
            return runCatching { decodeBody(body) { raw -> json.decodeFromString<UnreadEnvelope>(raw) }.data.count }
                .getOrElse { throw ApiError.BadData() }
        }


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
        // all takes precedence: when it is true, ids is ignored entirely.
        val body = if (all) """{"all":true}"""
        else buildString {
            append("""{"ids":[""")
            // Long values join without quotes. For example, ids [3, 7] give {"ids":[3,7]}, and an
            // empty list gives {"ids":[]}.
            append(ids.joinToString(","))
            append("]}")
        }
        val (code, raw) = send("POST", url, body, token)
        if (code != 200) throw ApiError.Server(code)
        return runCatching {
            // Returns the server's updated count, which can be lower than ids.size.
            decodeBody(raw) { json.decodeFromString(ReadEnvelope.serializer(), it) }.data.updated
        }.getOrElse { throw ApiError.BadData() }
    }

    /**
     * The cached AI summary for one content item (requested with
     * `cached=1`). A 404 means no summary is available and is the
     * normal, quiet outcome: null, not an error.
     */
    suspend fun aiSummary(slug: String): AiSummary? {
        val url = base.toHttpUrl().newBuilder()
            .addPathSegments("v1/content").addPathSegment(slug)
            .addPathSegment("summary").addQueryParameter("cached", "1").build()
        // Called with the defaults, so the disk cache and the offline copy can both answer.
        val body = try {
            get(url)
        } catch (e: ApiError.Server) {
            // Only a 404 means "no summary". Every other Server error, and Offline, is rethrown to
            // the caller.
            if (e.code == 404) return null else throw e
        }
        return runCatching {
            decodeBody(body) { json.decodeAiSummary(it) }
        }.getOrElse { throw ApiError.BadData() }
    }

    /**
     * The series this content item belongs to — GET
     * `/v1/content/{slug}/series` → `{data:[…]}`. The slug is
     * URL-encoded as a single path segment.
     */
    suspend fun seriesForContent(slug: String): List<Series> {
        // The slug is encoded as a single path segment, like in detail().
        val url = base.toHttpUrl().newBuilder()
            .addPathSegments("v1/content").addPathSegment(slug)
            .addPathSegment("series").build()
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
                // The generic ObjectEnvelope is given SeriesDetail's serializer because the
                // payload is one object under data.
                json.decodeFromString(ObjectEnvelope.serializer(SeriesDetail.serializer()), it)
            }.data
        }.getOrElse { throw ApiError.BadData() }
    }

    // ── 服务层 ──────────────────────────────────────────────

    /** GET /v1/meta/bootstrap。解析失败抛ApiError.BadData。 */
    @Throws(ApiError.BadData::class)
    suspend fun bootstrap(): Bootstrap {
        val body = get(urlOf("/v1/meta/bootstrap"), false)
        // Goes through get(), so bootstrap can be answered from the in-memory copy when offline.
        return runCatching { decodeBody(body) { json.decodeBootstrap(it) } }
            .getOrElse { throw ApiError.BadData() }
    }

    /** GET /download/version.json，强制走网络。解析失败抛ApiError.BadData。 */
    @Throws(ApiError.BadData::class)
    suspend fun version(): VersionManifest {
        // forceNetwork=true bypasses the disk cache and, on failure, throws Offline instead of
        // returning an old manifest.
        val body = get(urlOf("/download/version.json"), true)
        return runCatching { decodeBody(body) { json.decodeFromString<VersionManifest>(it) } }
            .getOrElse { throw ApiError.BadData() }
    }

    /** 在IO线程把url的内容下载到dest，经onProgress回报进度。 */
    suspend fun downloadTo(url: String, dest: File, onProgress: (Int) -> Unit): Long =
        withContext(Dispatchers.IO) { downloadToWorker(url, dest, onProgress) }

    /** POST /v1/devices：注册推送token。失败只记日志，不抛异常。 */
    suspend fun registerDevice(token: String, platform: String, topics: List<String>) {
        // The current lang is sent at registration, so the language at the time of this call is
        // what gets stored.
        val payload = json.encodeToString(DeviceRegister.serializer(),
            DeviceRegister(token = token, platform = platform, lang = lang, topics = topics))
        // Bypasses get(), so there is no lang parameter, ETag or copy here. IOException and
        // refusals are only logged.
        withContext(Dispatchers.IO) {
            try {
                client.newCall(
                    Request.Builder()
                        .url(urlOf("/v1/devices"))
                        .header("Accept", "application/json")
                        .header("User-Agent", "BelrolorApp/0.1 (Android)")
                        .post(payload.toRequestBody(jsonType))
                        .build(),
                ).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        android.util.Log.w("BelrolorHttp", "设备注册被拒 code=${resp.code}")
                    }
                }
            } catch (e: IOException) {
                android.util.Log.w("BelrolorHttp", "设备注册失败", e)
            }
        }
    }

    /**
     * DELETE /v1/devices/{token}：注销推送token。成功回true，网络错误或非2xx回false，
     * 不抛异常。
     */
    suspend fun deleteDevice(token: String): Boolean = withContext(Dispatchers.IO) {
        // The push token is encoded as one path segment.
        val url = base.toHttpUrl().newBuilder()
            .addPathSegments("v1/devices").addPathSegment(token).build()
        val req = Request.Builder().url(url)
            .header("Accept", "application/json").header("User-Agent", "BelrolorApp/0.1 (Android)")
            .delete().build()
        try {
            // Returns isSuccessful after logging a refusal, so any 2xx counts as success.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) android.util.Log.w("BelrolorHttp", "设备注销被拒 code=${resp.code}")
                resp.isSuccessful
            }
        } catch (e: IOException) {
            android.util.Log.w("BelrolorHttp", "设备注销失败", e); false
        }
    }

    /**
     * POST /v1/auth/firebase：用Firebase的id token和设备token换取登录响应。
     * 非2xx抛ApiError.Server，网络错误抛ApiError.Offline。
     */
    suspend fun loginFirebase(idToken: String, deviceToken: String): LoginResponse =
        withContext(Dispatchers.IO) {
            // Built directly on the client, so no copy fallback applies. Non-2xx responses throw
            // Server from inside use.
            val payload = json.encodeToString(
                mapOf("id_token" to idToken, "device_token" to deviceToken),
            )
            val req = Request.Builder().url(urlOf("/v1/auth/firebase"))
                .header("Accept", "application/json").header("User-Agent", "BelrolorApp/0.1 (Android)")
                .post(payload.toRequestBody(jsonType)).build()
            try {
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) throw ApiError.Server(resp.code)
                    // Decode errors are not caught here. Only IOException is mapped to Offline, so
                    // serialization failures reach the caller as thrown.
                    json.decodeFromString(LoginResponse.serializer(), resp.body?.string().orEmpty())
                }
            } catch (e: IOException) {
                android.util.Log.w("BelrolorHttp", "邮箱登录请求失败", e)
                throw ApiError.Offline()
            }
        }

    /**
     * 取登录态（GET /v1/me）。非 2xx → Server，网络类 IOException → Offline。
     */
    suspend fun me(sessionToken: String): MeResponse = withContext(Dispatchers.IO) {
        // Bypasses get(), so no copy is kept and the lang parameter is never added to /v1/me.
        val req = Request.Builder()
            .url(urlOf("/v1/me"))
            .header("Accept", "application/json")
            .header("User-Agent", "BelrolorApp/0.1 (Android)")
            .header("Authorization", "Bearer $sessionToken")
            .build()
        try {
            client.newCall(req).execute().use { resp ->
                when {
                    // 非 2xx 把码号原样上抛给调用方。
                    !resp.isSuccessful -> throw ApiError.Server(resp.code)
                    else -> {
                        val body = resp.body?.string().orEmpty()
                        // Decode errors leave this method unchanged and are not turned into
                        // BadData.
                        json.decodeFromString(MeResponse.serializer(), body)
                    }
                }
            }
        } catch (e: java.io.IOException) {
            Log.w(TAG, "查会话失败", e)
            throw ApiError.Offline()
        }
    }

    /**
     * 登出（POST /v1/auth/logout）。best-effort：失败（网络/非 2xx）→ false。
     */
    suspend fun logout(sessionToken: String): Boolean = withContext(Dispatchers.IO) {
        // An empty JSON-typed body is sent, since OkHttp requires a body for POST.
        val req = Request.Builder()
            .url(urlOf("/v1/auth/logout"))
            .header("Accept", "application/json")
            .header("User-Agent", "BelrolorApp/0.1 (Android)")
            .header("Authorization", "Bearer $sessionToken")
            .post("".toRequestBody(jsonType))
            .build()
        try {
            // Any 2xx means success. Network failures resolve to false and are logged.
            client.newCall(req).execute().use { resp ->
                resp.isSuccessful
            }
        } catch (e: IOException) {
            Log.w(TAG, "退出请求失败", e)
            false
        }
    }

    // MARK: 作者途径

    /** 取作者申请状态（GET /v1/me/author），强制走网络；解析失败 → BadData。 */
    suspend fun myAuthorState(token: String): MyAuthorState {
        val url = urlOf("/v1/me/author")
        // forceNetwork means a failed request throws Offline rather than returning a stale
        // application state.
        val body = get(url, forceNetwork = true, token = token)
        try {
            return decodeBody(body) { json.decodeFromString(MyAuthorState.serializer(), it) }
        } catch (e: Throwable) {
            throw ApiError.BadData()
        }
    }

    /**
     * 提交作者申请（POST /v1/me/author-application）：201 成功，400 →
     * [ApiError.Rejected]（带服务端 error），其它 → [ApiError.Server]。
     */
    suspend fun submitAuthorApplication(token: String, penName: String, bio: String, sampleUrl: String) {
        // The explicit MapSerializer fixes the encoding to a map of strings, which gives a flat
        // JSON object of three string fields.
        val payload = json.encodeToString(
            MapSerializer(String.serializer(), String.serializer()),
            mapOf("pen_name" to penName, "bio" to bio, "sample_url" to sampleUrl),
        )
        val url = urlOf("/v1/me/author-application")
        val (status, body) = send("POST", url, payload, token)
        when {
            status == 201 -> {}
            // A 400 carries the server's error text, or an empty string when it cannot be read.
            status == 400 -> throw ApiError.Rejected(serverErrorOf(body))
            else -> throw ApiError.Server(status)
        }
    }

    /** 尽力读服务端 {error}（解不到时给空串），供 400 透出。 */
    private suspend fun serverErrorOf(body: String): String = try {
        // Any decode failure, including a non-JSON body, produces an empty string, so this helper
        // never throws.
        decodeBody(body) { json.decodeFromString(ServerErrorBody.serializer(), it) }.error
    } catch (e: Throwable) {
        ""
    }

    companion object {
        private const val TAG: String = "BelrolorHttp"
        /**
         * Limit on the number of URLs kept by keepCopy. Eviction removes the least recently used
         * entry first.
         */
        private const val COPY_CACHE_ENTRIES = 128
    }
}
