package xyz.belrolor.app.data

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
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

class BelrolorHttp(
    private val base: String,
    cacheDir: File,
) {
    /**
     * 内容语言。切换时广播 [langFlow]；为 "en" 时请求附带 lang=en。
     */
    @Volatile var lang: String = "zh"
        set(v) {
            field = v
            langChanges.value = v
        }
    private val langChanges = MutableStateFlow(lang)
    fun langFlow(): Flow<String> = langChanges

    private val json = belrolorJson

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    // 延迟：首个请求时才构建客户端
    private val client by lazy {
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
     * Access-ordered (last argument true), so lookups move a key to the end. Eviction follows the
     * bodies map; the etags map only mirrors its removals.
     */
    private val etags = LinkedHashMap<String, String>(16, 0.75f, true)
    private val bodies = LinkedHashMap<String, String>(16, 0.75f, true)

    private fun withLang(url: HttpUrl): HttpUrl =
        if (lang == "en") url.newBuilder().addQueryParameter("lang", "en").build() else url

    /**
     * Reads also take the lock, because an access-ordered map reorders its entries on every
     * lookup, and GETs run concurrently on IO threads.
     */
    private fun cachedEtag(key: String): String? = synchronized(copyLock) { etags[key] }
    private fun cachedBody(key: String): String? = synchronized(copyLock) { bodies[key] }

    private fun keepCopy(key: String, body: String, etag: String?) = synchronized(copyLock) {
        bodies[key] = body
        // Drop any old ETag when the new response has none, so a later If-None-Match never pairs
        // an old tag with a newer body.
        if (etag != null) etags[key] = etag else etags.remove(key)
        // 有界：LinkedHashMap 按访问序，超了淘汰最旧
        while (bodies.size > COPY_CACHE_ENTRIES) {
            // The first key is the least recently read or written.
            val eldest = bodies.keys.first()
            bodies.remove(eldest)
            etags.remove(eldest)
        }
    }

    /** GET 带 ETag 复核：有副本时发 If-None-Match，304 时以本地副本当体；成功则
     * keepCopy 更新副本与 ETag。[forceNetwork] 跳过磁盘缓存层。网络失败：有副本用副本，
     * 无副本才抛 Offline（forceNetwork 时则一律抛 Offline，不拿副本冒充新鲜内容）。 */
    private suspend fun get(url: HttpUrl, forceNetwork: Boolean, token: String = ""): String =
     withContext(Dispatchers.IO) {
        // The key includes lang=en, so each language keeps its own copy and ETag.
        val key = withLang(url).toString()
        val req = Request.Builder().url(key)
            .header("Accept", "application/json")
            .header("User-Agent", "BelrolorApp/0.1 (Android)")
            .apply {
                if (token.isNotEmpty()) header("Authorization", "Bearer $token")
                cachedEtag(key)?.let { header("If-None-Match", it) }
                if (forceNetwork) cacheControl(CacheControl.FORCE_NETWORK)
            }
            .build()
        try {
            client.newCall(req).execute().use { resp ->
                when {
                    // This IOException is caught below and ends as Offline, since no copy exists
                    // to fall back on.
                    resp.code == 304 -> cachedBody(key) ?: throw IOException("304 但本地无副本")
                    !resp.isSuccessful -> throw ApiError.Server(resp.code)  // 出错不做背书
                    else -> {
                        val body = resp.body?.string() ?: ""
                        keepCopy(key, body, resp.header("ETag"))
                        body
                    }
                }
            }
        } catch (e: IOException) {
            Log.w(tag, "请求失败 url=$key fallback=${cachedBody(key) != null}", e)
            // With forceNetwork the stored copy is never returned, even when one exists.
            when { forceNetwork -> throw ApiError.Offline()
                   else -> cachedBody(key) ?: throw ApiError.Offline() }
        }
    }

    // 解码在 IO 上进行
    private suspend fun <T> decodeBody(body: String, parse: (String) -> T): T =
     withContext(Dispatchers.IO) {
        try { parse(body) } catch (e: Exception) { throw ApiError.BadData() }
    }

    /** 发一次写请求并返回 (status，body)：非 2xx 也返回 body。send 自带 IO 上下文 */
    private suspend fun send(
        method: String,
        url: HttpUrl,
        body: String?,
        token: String = "",
    ): Pair<Int, String> = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(url)
            .method(method, body?.toRequestBody(jsonType))
            .header("Accept", "application/json")
            .header("User-Agent", "BelrolorApp/0.1 (Android)")
            .apply { if (token.isNotEmpty()) header("Authorization", "Bearer $token") }
            .build()
        try {
            // Non-2xx responses come back as (code, body) rather than throwing. Only transport
            // failures become Offline.
            client.newCall(req).execute().use { resp -> resp.code to (resp.body?.string() ?: "") }
        } catch (e: IOException) {
            throw ApiError.Offline()
        }
    }

    private fun urlOf(path: String, query: Map<String, String> = emptyMap()): HttpUrl {
        val b = (base + path).toHttpUrl().newBuilder()
        // Empty values are skipped. For example, coin="btc", type="", cursor="", limit=20 and
        // column "news" give /v1/articles?coin=btc&limit=20&column=news.
        query.forEach { (k, v) -> if (v.isNotEmpty()) b.addQueryParameter(k, v) }
        return b.build()
    }

    suspend fun flash(
        // 内容流来自两个端点：column 为空或 "flash" 打 /v1/flash，其余打 /v1/articles 并带 column
        column: String,
        coin: String, type: String, cursor: String, limit: Int,
        tag: String = "",
    ): FlashPage {
        val isFlash = column.isEmpty() || column == "flash"
        val path = if (isFlash) {
            "/v1/flash"
        } else {
            "/v1/articles"
        }
        val query = buildMap {
            put("coin", coin); put("type", type); put("cursor", cursor)
            put("limit", limit.toString()); put("tag", tag)
            if (!isFlash) put("column", column)
        }
        val body = get(urlOf(path, query), forceNetwork = false)
        // Any decoding failure ends as BadData.
        return runCatching {
            decodeBody(body) { json.decodeFromString(FlashPage.serializer(), it) }
        }.getOrElse { throw ApiError.BadData() }
    }

    companion object {
        private const val tag = "BelrolorHttp"
        private const val COPY_CACHE_ENTRIES = 128
    }
}
