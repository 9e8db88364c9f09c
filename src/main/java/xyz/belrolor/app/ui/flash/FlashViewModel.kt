/*
 * Keeps the state of one feed column. A repository stream for that column, combined with the read
 * and bookmark slug sets, is the only thing that writes the item list into state. Page loads
 * through refreshPage only move the cursor and update the loading, end and error flags. Changing
 * the topic or category bumps epoch, clears the cursor, resubscribes and refreshes, and a language
 * change resubscribes and refreshes. Results from stale subscriptions or from pages fetched under
 * an older epoch are dropped. Narrowed views keep fetching pages while fewer than STABLE_TOP_N
 * items are shown.
 */
package xyz.belrolor.app.ui.flash

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import xyz.belrolor.app.data.ApiError
import xyz.belrolor.app.data.ContentItem
import xyz.belrolor.app.data.ContentRepository
import xyz.belrolor.app.data.DailyReport
import xyz.belrolor.app.data.FlashCategory
import xyz.belrolor.app.data.MarketMetric
import xyz.belrolor.app.data.OpsBanner
import xyz.belrolor.app.data.RefreshOutcome
import xyz.belrolor.app.data.decodeTokens
import xyz.belrolor.app.data.flashServerFilter
import xyz.belrolor.app.data.matchesFeed
import xyz.belrolor.app.data.newsServerFilter

// 稳定顶部 N 条：窄视图不足此数时自动补页。
private const val STABLE_TOP_N = 8

// 窄视图自动补页的页数上限。
private const val MAX_TOP_UP_PAGES = 6

/**
 * Sent as the limit on every page request, both the first page and appended pages.
 */
private const val PAGE_SIZE = 30

/**
 * Each fetch lambda defaults to the matching repository call, so a caller can swap a data source
 * without changing the paging or race checks below.
 */
class FlashViewModel(
    private val repo: ContentRepository,
    startColumn: ColumnFilter,
    private val refreshPage: suspend (column: String, cursor: String, coin: String, type: String, limit: Int, tag: String) -> Result<RefreshOutcome> =
        { column, cursor, coin, type, limit, tag ->
            repo.refresh(column, cursor, coin, type, limit, tag)
        },
    private val dailyFetch: suspend () -> Result<List<DailyReport>> = { repo.dailyReports() },
    private val bannerFetch: suspend () -> List<OpsBanner> = { repo.banners("news_top") },
    private val metricFetch: suspend () -> Result<List<MarketMetric>> = { repo.metrics() },
    /** 全局语言流；切换时重订阅并刷新。 */
    private val langFlow: Flow<String?> = repo.langCodes(),
) : ViewModel() {

    // Only the column comes from the caller; every other field starts at its FlashUiState default.
    private val _state = MutableStateFlow(FlashUiState(column = startColumn))
    val state: StateFlow<FlashUiState> = _state.asStateFlow()

    // An empty cursor means there is no next page. It makes loadMore return early, and refresh and
    // onFilterChanged reset it to empty.
    private var cursor = ""
    private var subscribeJob: Job? = null
    // Counter of issued refreshes. load captures it, and any result whose captured value no longer
    // matches is discarded.
    private var epoch = 0
    // Counts top-up loads since the last topic or category change. Only onFilterChanged resets it.
    private var topUpPages = 0

    // Subscribes first, then requests the first page and the News-only extras.
    init {
        subscribe()
        refresh()
        // 语言切换后重订阅并重拉（跳过当前值）。
        viewModelScope.launch { langFlow.drop(1).collect { subscribe(); refresh() } }
    }

    // Cancels the previous collection so only one stream feeds state. The filter values are
    // snapshotted so that later emissions can be checked against the current state.
    private fun subscribe() {
        subscribeJob?.cancel()
        val col = _state.value.column.value
        val coin = _state.value.coin
        val type = _state.value.type
        val subTopic = _state.value.topic
        val category = _state.value.category
        // 订阅端过滤：当前列的筛子标签随流下发。
        val filter = feedFilter()
        val lang = repo.currentLang()
        subscribeJob = viewModelScope.launch {
            combine(
                repo.stream(col, coin, type, tag = filter.tag, notTag = filter.notTag, anyOfTypes = filter.anyOfTypes, category = category, lang = lang),
                repo.readSlugs(),
                repo.bookmarkSlugs(),
            ) { items, read, saved -> FeedMarks(items, read, saved) }.collect { marks ->
                // 防陈旧流覆盖：快速切筛选时，旧订阅的发射不得覆盖新筛选。
                if (col == _state.value.column.value && coin == _state.value.coin &&
                    type == _state.value.type && subTopic == _state.value.topic &&
                    category == _state.value.category
                ) {
                    // Replaces only the item list and the mark sets, leaving the paging flags
                    // alone.
                    _state.value = _state.value.copy(items = marks.items, readSlugs = marks.read, bookmarkSlugs = marks.saved)
                }
            }
        }
    }

    fun toggleBookmark(item: ContentItem) {
        viewModelScope.launch { repo.toggleBookmark(item) }
    }

    /**
     * 实时推送的新条目（RealtimePush 已入库，列表经 Room 流自动带出）：
     * 属于本列且通过当前筛选时返回 true，计入「N 条新快讯」。
     */
    fun onRealtimeItem(item: ContentItem): Boolean {
        // The item counts only if its col is one of the tokens decoded from the column value and
        // it passes the same filter the subscription uses.
        val s = _state.value
        val filter = feedFilter()
        return item.col in decodeTokens(s.column.value) &&
            item.matchesFeed(s.coin, s.type, filter.tag, filter.notTag, filter.anyOfTypes, s.category)
    }

    /** 子话题筛选；切换立即生效，复位游标。 */
    fun setTopic(topic: String) {
        // Choosing the current topic again does nothing, so it causes no epoch bump and no reload.
        if (_state.value.topic == topic) return
        _state.value = _state.value.copy(topic = topic, lastError = null)
        onFilterChanged()
    }

    /** 情报分类筛选；切换立即生效。 */
    fun setCategory(category: FlashCategory) {
        if (_state.value.category == category) return
        _state.value = _state.value.copy(category = category, lastError = null)
        onFilterChanged()
    }

    /** 当前列的订阅端筛子：要闻按话题，其余列按分类。 */
    private fun feedFilter() = when (_state.value.column) {
        // Topic only shapes the filter in the News column; every other column filters by category.
        ColumnFilter.News -> newsServerFilter(_state.value.topic)
        else -> flashServerFilter(_state.value.category)
    }

    /** 是否有筛选生效（币种/类型/话题/分类）。 */
    fun hasActiveFilter(): Boolean = feedFilterActive(
        coin = _state.value.coin,
        type = _state.value.type,
        topic = _state.value.topic,
        category = _state.value.category,
    )

    // Also clears the top-up count, so a new narrowed view gets a fresh budget of MAX_TOP_UP_PAGES
    // pages.
    private fun onFilterChanged() {
        epoch++
        cursor = ""
        topUpPages = 0
        subscribe()
        refresh()
    }

    /**
     * 窄视图（有 topic/category 筛选时）补页。
     * 客户端筛掉不匹配项后可能一屏所剩无几；这里用同一游标自动取下一页（复用 [loadMore] 的门控），
     * 不足 [STABLE_TOP_N] 条时补页，[MAX_TOP_UP_PAGES] 封顶。无筛选时直接返回。
     */
    private fun topUpFilteredView() {
        val s = _state.value
        // With topic "" and category All nothing is filtered, so no top-up runs.
        if (s.topic.isEmpty() && s.category == FlashCategory.All) return
        // For example, 5 items with no load in flight and not at the end triggers another page.
        // Once there are 8 items it stops.
        if (s.atEnd || s.loadingMore || s.refreshing || s.items.size >= STABLE_TOP_N) return
        // After 6 top-up pages it stops even if fewer than 8 items are shown.
        if (topUpPages >= MAX_TOP_UP_PAGES) return
        // Counted before loadMore, so a call that loadMore turns away because the cursor is empty
        // still uses up one page of the budget.
        topUpPages++
        loadMore()
    }

    /** 下拉刷新：复位游标，重拉聚合区与首页。 */
    fun refresh() {
        // Any page already in flight now carries an old epoch and will be ignored when it returns.
        epoch++
        cursor = ""
        // Each of these three returns at once outside the News column.
        loadDaily()
        loadBanners()
        loadMetrics()
        // An empty cursor asks for the head page and replaces rather than appends.
        load("", append = false)
    }

    /** 加载更多：有游标且不在加载中时追加下一页。 */
    fun loadMore() {
        // Blocks duplicate requests and paging while a head refresh is running.
        if (cursor.isEmpty() || _state.value.loadingMore || _state.value.refreshing) return
        load(cursor, append = true)
    }

    /** 行情区：仅风向标列加载；失败不影响信息流。 */
    private fun loadMetrics() {
        if (_state.value.column != ColumnFilter.News) return
        val col = _state.value.column
        viewModelScope.launch {
            // Metrics are written only if the column has not changed; a failure leaves the old
            // metrics in place.
            metricFetch().onSuccess { ms -> if (_state.value.column == col) _state.value = _state.value.copy(metrics = ms) }
        }
    }

    /** 运营横幅：仅风向标列加载。 */
    private fun loadBanners() {
        if (_state.value.column != ColumnFilter.News) return
        val col = _state.value.column
        viewModelScope.launch {
            val list = bannerFetch()
            // Drops the banners if the user has switched columns while they were loading.
            if (_state.value.column != col) return@launch
            _state.value = _state.value.copy(banners = list)
        }
    }

    private fun loadDaily() {
        if (_state.value.column != ColumnFilter.News) return
        val col = _state.value.column
        viewModelScope.launch {
            // Only a successful fetch writes daily rows. A failure keeps the previous ones and
            // sets no error.
            dailyFetch().onSuccess { reports ->
                // 竞态闸：切走风向标后不得把日报填进其它列（与 loadMetrics 同防护）。
                if (_state.value.column == col) _state.value = _state.value.copy(daily = dailyRows(reports, 2))
            }
            // 失败静默：日报是聚合区，失败不应影响信息流本身
        }
    }

    // Serves first pages (append = false) and appended pages alike. Filter values are read before
    // launching so the request matches the state at call time.
    private fun load(cursor: String, append: Boolean) {
        val col = _state.value.column
        val coin = _state.value.coin
        val type = _state.value.type
        // 订阅端筛子标签随分页请求下发；补页共用此路径。
        val tag = feedFilter().tag
        // 捕获纪元：刷新/切筛选会递增 [epoch]，让在途分页回来时自丢弃（防旧批次污染新流）。
        val e = epoch
        // Set before the request so that loadMore and topUpFilteredView see a load in flight and
        // back off.
        _state.value = _state.value.copy(
            refreshing = !append,
            loadingMore = append,
            atEnd = if (append) _state.value.atEnd else false,  // 换头部批次先复位末尾哨兵
            lastError = null,
        )
        viewModelScope.launch {
            // The page's items are not written here; only the cursor and the flags come from this
            // result.
            refreshPage(col.value, cursor, coin, type, PAGE_SIZE, tag)
                .onSuccess {
                    if (e != epoch) return@onSuccess   // 过期批次：筛选已变，丢弃
                    // The next request continues from this cursor. A response with hasMore false
                    // sets atEnd.
                    this@FlashViewModel.cursor = it.nextCursor
                    _state.value = _state.value.copy(refreshing = false, loadingMore = false, atEnd = !it.hasMore, offline = false)
                    // Each successful page can start another one, chaining until items reach 8,
                    // atEnd is set, the cursor is empty or the cap is hit.
                    topUpFilteredView()   // 窄视图补页
                }
                .onFailure {
                    if (e != epoch) return@onFailure   // 过期批次：筛选已变，丢弃错误
                    // Uses the exception message, or the default text when it is null. offline is
                    // true only for ApiError.Offline.
                    _state.value = _state.value.copy(
                        refreshing = false, loadingMore = false,
                        lastError = it.message ?: "刷新失败", offline = it is ApiError.Offline,
                    )
                }
        }
    }
}
