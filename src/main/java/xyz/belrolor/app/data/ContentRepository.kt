package xyz.belrolor.app.data

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

class ContentRepository(
    private val dao: ContentDao,
    private val inbox: InboxDao,
    private val bookmarks: BookmarkDao,
    private val reads: ReadDao,
    private val http: BelrolorHttp,
    private val ioContext: CoroutineContext = Dispatchers.IO,
) {
    private val json = belrolorJson

    /**
     * Current language tag, as used by [BelrolorHttp].
     */
    fun currentLang(): String = http.lang

    /**
     * Stream of the language codes published by [BelrolorHttp].
     */
    fun langCodes(): Flow<String> = http.langFlow()

    // --- Reactive streams for the UI ------------------------------------

    /**
     * Column-specific stream backed by the local content cache.
     */
    fun stream(
        column: String,
        coin: String,
        type: String,
        limit: Int = 500,
        tag: String = "",
        notTag: String = "",
        anyOfTypes: Collection<String> = emptyList(),
        category: FlashCategory = FlashCategory.All,
        lang: String = "zh",
    ): Flow<List<ContentItem>> = dao
        .observeByColumn(column, coin, type, limit, tag, notTag, encodeTokens(anyOfTypes), lang)
        .map { rows ->
            rows.streamRows(
                column = column, coin = coin, type = type, tag = tag, notTag = notTag,
                extraTypes = anyOfTypes, category = category,
            )
        }
        .flowOn(ioContext)

    fun inboxStream(limit: Int = 300): Flow<List<InboxRow>> = inbox.observeRecent(limit)

    /**
     * On-demand fetch of the popular topics row. Returns an empty list on
     * failure.
     */
    suspend fun popularTopics(limit: Int = NEWS_TOPIC_TABS): List<PopularTag> =
        runCatching { http.popularTopics(limit) }.getOrElse { emptyList() }

    /**
     * On-demand fetch of the banners for [position]. Same fail-soft
     * semantics as [popularTopics]: a failure yields an empty list.
     */
    suspend fun banners(position: String): List<OpsBanner> =
        runCatching { http.banners(position) }.getOrElse { emptyList() }

    fun unreadCount(): Flow<Int> = inbox.observeUnread()

    suspend fun localCounts(): LocalCounts = withContext(Dispatchers.IO) {
        LocalCounts(
            dao.count(),
            inbox.count(),
            bookmarks.count(),
            reads.count(),
        )
    }

    suspend fun clearOfflineContent() {
        withContext(Dispatchers.IO) {
            dao.pruneWithin("", 0)
        }
    }

    fun bookmarkStream(): Flow<List<BookmarkRow>> = bookmarks.observeAll()
    /**
     * The slugs are collected into a Set, so duplicates from the DAO collapse and lookups by slug
     * stay cheap.
     */
    fun bookmarkSlugs(): Flow<Set<String>> = bookmarks.observeSlugs()
        .map { it.toSet() }
        .flowOn(ioContext)
    fun readSlugs(): Flow<Set<String>> = reads.observeSlugs()
        .map { it.toSet() }
        .flowOn(ioContext)
    fun bookmarked(slug: String): Flow<Boolean> = bookmarks.observeBookmarked(slug)

    suspend fun toggleBookmark(item: ContentItem): Boolean {
        // This reads the current state and then flips it. The return value is the new state, where
        // true means the item is now bookmarked.
        val next = !bookmarks.contains(item.slug)
        if (next) bookmarks.upsert(item.toBookmarkRow()) else bookmarks.delete(item.slug)
        return next
    }

    suspend fun markRead(slug: String) {
        // Marking happens before pruning, so the slug just read is always among the 1000 kept.
        reads.mark(ReadRow(slug))
        // Keep only the most recent 1000 read slugs.
        reads.prune(BelrolorDb.READ_KEEP)
    }

    /**
     * Ingest a [ContentItem] that arrived out-of-band. Upserts only when
     * newer than the cache; also writes to [InboxDao], then prunes the
     * column cache to 500 rows and the inbox to 300.
     *
     * Returns true when the cache actually advanced.
     */
    suspend fun ingest(item: ContentItem): Boolean {
        val existing = dao.bySlug(item.slug)
        // Skips only when the slug already maps to the same contentId and the cached version is
        // not older. For example, cached version 3 and incoming 3 returns false, while incoming 4
        // writes. A different contentId under the same slug always overwrites.
        if (existing != null && existing.contentId == item.id && existing.contentVersion >= item.contentVersion) return false

        // Carries the cached detailJson over, so an item without a body does not wipe a detail
        // loaded earlier.
        dao.upsert(item.toCacheRow(existing?.detailJson, "zh"))
        // Pruning runs after the upsert, so the 500-row cap for the column counts the new item.
        dao.pruneWithin(item.col, BelrolorDb.KEEP)

        // 新文章也落进 Inbox，红点才能亮起来。
        inbox.upsert(
            InboxRow(
                item.slug,
                item.id,
                item.col,
                item.title,
                item.summary,
                item.gate,
                item.coins.joinToString(","),
                parseEpoch(item.publishedAt),
            )
        )
        // Runs after the upsert, so the newest inbox row counts toward the 300 kept.
        inbox.prune(BelrolorDb.INBOX_KEEP)
        return true
    }

    suspend fun markInboxSeen(slug: String) {
        inbox.markSeen(slug)
    }

    suspend fun markInboxAllSeen() {
        inbox.markAllSeen()
    }

    // --- Fetch + persist -----------------------------------------------

    /**
     * End-to-end column refresh. Upserts the response into the local cache,
     * prunes, and returns the outcome so the caller can record the new
     * next-cursor.
     */
    suspend fun refresh(
        column: String,
        cursor: String,
        coin: String,
        type: String,
        limit: Int,
        tag: String = "",
    ): Result<RefreshOutcome> = runCatching {
        val page = http.flash(column, coin, type, cursor, limit, tag)
        val slugs = page.data.map { it.slug }
        // Preserve any existing cached detail.
        val existing: Map<String, ContentCacheRow> =
            if (slugs.isEmpty()) emptyMap() else dao.bySlugs(slugs).associateBy { it.slug }
        // 给每条 item 打上当前的 lang 标签。
        val lang = http.lang
        dao.upsertAll(page.data.map { it.toCacheRow(existing[it.slug]?.detailJson, lang) })
        dao.pruneWithin(column, BelrolorDb.KEEP)
        // The count is the size of the fetched page, not the number of rows that changed in the
        // cache.
        RefreshOutcome(page.data.size, page.nextCursor, page.hasMore)
    }

    // --- Detail --------------------------------------------------------

    fun detailStream(slug: String): Flow<ContentDetail?> =
        dao.observeBySlug(slug)
            .map { row -> row?.detailJson?.let { decodeDetail(it) } }
            .flowOn(ioContext)

    suspend fun loadDetail(slug: String): Result<ContentDetail> = withContext(ioContext) { runCatching {
        val detail = http.detail(slug)
        val existing = dao.bySlug(slug)
        // Without a cache row, one is built from the detail itself. Otherwise only detailJson is
        // replaced, and the row's other columns stay as they were.
        val row = if (existing == null) {
            detail.toCacheRowFromDetail(json.encodeToString(ContentDetail.serializer(), detail))
        } else {
            existing.copy(detailJson = json.encodeToString(ContentDetail.serializer(), detail))
        }
        dao.upsert(row)
        detail
    } }

    suspend fun loadRelated(slug: String, limit: Int = RELATED_LIMIT): Result<List<ContentItem>> = runCatching {
        val items = http.related(slug, limit)
        // An empty result skips the cache lookup and the write, and is still returned as success.
        if (items.isNotEmpty()) {
            val existing = dao.bySlugs(items.map { it.slug }).associateBy { it.slug }
            dao.upsertAll(items.map { it.toCacheRow(existing[it.slug]?.detailJson, http.lang) })
        }
        items
    }

    /**
     * Series this article belongs to, for the detail page's in-body breadcrumb
     * ("第 1 / 12 篇").
     */
    suspend fun loadSeriesForContent(slug: String): Result<List<Series>> = runCatching {
        http.seriesForContent(slug)
    }

    /**
     * Full series view as returned by the server.
     */
    suspend fun loadSeriesDetail(slug: String): Result<SeriesDetail> = runCatching {
        http.seriesDetail(slug)
    }

    /**
     * On-demand AI TLDR for an article detail page. Returns null when the
     * server has none or it is blank.
     */
    suspend fun loadAiSummary(slug: String): Result<String?> = runCatching {
        // A missing or blank summary yields a successful null, not a failure.
        http.aiSummary(slug)?.summary?.takeIf { it.isNotBlank() }
    }

    /**
     * 提交"内容报错 / 版权申诉"工单。
     * 服务端未受理时返回失败，由调用方显示错误。
     */
    suspend fun sendReport(slug: String, kind: String, reason: String, contact: String): Result<Unit> =
        runCatching {
            val ok = http.report(slug, kind, reason, contact)
            // error() throws, and runCatching turns that into a failed Result carrying this
            // message.
            if (!ok) error("服务端没有受理这条诉求")
        }

    /**
     * "看这里" 首屏专用：拉最新快讯列表，并把结果 [upsertAll] 进本地缓存。
     * 失败时向上透出。
     */
    suspend fun latestFlash(limit: Int = FLASH_RAIL_LIMIT): Result<List<ContentItem>> = runCatching {
        val page = http.flash("flash", "", "", "", limit)
        val items = page.data
        if (items.isNotEmpty()) {
            val existing = dao.bySlugs(items.map { it.slug }).associateBy { it.slug }
            dao.upsertAll(items.map { it.toCacheRow(existing[it.slug]?.detailJson, http.lang) })
        }
        items
    }

    /** "看这里" — last N articles, cached like [latestFlash]. */
    suspend fun latestArticles(limit: Int = HOT_RANK_LIMIT): Result<List<ContentItem>> = runCatching {
        val page = http.flash("news", "", "", "", limit)
        val items = page.data
        if (items.isNotEmpty()) {
            val existing = dao.bySlugs(items.map { it.slug }).associateBy { it.slug }
            dao.upsertAll(items.map { it.toCacheRow(existing[it.slug]?.detailJson, http.lang) })
        }
        items
    }

    /** "看这里" — daily report row. */
    suspend fun dailyReports(limit: Int = DAILY_LIMIT): Result<List<DailyReport>> = runCatching {
        http.dailyReports(limit)
    }

    /** "看这里" — market metrics. */
    suspend fun metrics(): Result<List<MarketMetric>> = runCatching { http.metrics() }

    // --- Server notifications (signed in); failures are thrown to the caller ---

    /** One page (20) of the member's server notifications. */
    suspend fun serverNotifications(cursor: String?, token: String): NotificationEnvelope =
        http.notifications(cursor, 20, token)

    suspend fun serverNotificationsUnread(token: String): Int = http.notificationUnread(token)

    /** Marks one notification read; returns how many the server updated. */
    suspend fun markServerNotificationRead(id: Long, token: String): Int =
        http.markNotificationsRead(token, listOf(id), false)

    suspend fun markAllServerNotificationsRead(token: String): Int =
        http.markNotificationsRead(token, emptyList(), true)

    /**
     * A stored detail that no longer decodes becomes null instead of throwing, so detailStream
     * emits null for it.
     */
    internal fun decodeDetail(raw: String): ContentDetail? =
        runCatching { json.decodeFromString(ContentDetail.serializer(), raw) }.getOrNull()
}

/** The rows that pass every feed predicate (category included), as items, in row order. */
internal fun List<ContentCacheRow>.streamRows(
    column: String,
    coin: String,
    type: String,
    tag: String,
    notTag: String,
    extraTypes: Collection<String>,
    category: FlashCategory,
): List<ContentItem> =
    filter { it.matchesFeed(column, coin, type, tag, notTag, extraTypes, category) }.map { it.toItem() }
