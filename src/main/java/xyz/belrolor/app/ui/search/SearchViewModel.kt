/*
 * Drives search: setQuery (debounced, when long enough), submit, start and loadMore launch run,
 * which fetches one page and writes the shared SearchUiState flow. An epoch counter marks the
 * newest request; run claims a fresh value, and clear, start and short queries bump it, so older
 * responses are dropped. Popular tags and hot items load independently at construction.
 */
package xyz.belrolor.app.ui.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import xyz.belrolor.app.data.ContentItem
import xyz.belrolor.app.data.FlashPage
import xyz.belrolor.app.data.PopularTag

private const val PAGE_SIZE = 30
/**
 * Compared to the trimmed length, so "a " trims to one character and counts as too short.
 */
const val MIN_QUERY = 2
const val DEBOUNCE_MS = 350L
const val TAG_WALL_SIZE = 16
const val SEARCH_FAILED = "搜索失败"
const val SHORT_QUERY_HINT = "搜索词至少两个字"

/**
 * 搜索页 ViewModel：关键词搜索 + 热门标签 + 热门内容。
 *
 * 首页搜索结果非空时写入搜索历史。输入有 350ms 防抖。query<2 字时清空结果、取消在途请求。
 */
class SearchViewModel(
    private val fetch: suspend (query: String, cursor: String, pageSize: Int) -> FlashPage,
    private val fetchTags: suspend (limit: Int) -> List<PopularTag>,
    private val fetchHot: suspend (limit: Int) -> List<ContentItem>,
    private val record: suspend (query: String) -> Unit,
) : ViewModel() {

    private val _state = MutableStateFlow(SearchUiState())
    val state: StateFlow<SearchUiState> = _state.asStateFlow()

    private var pending: Job? = null
    /**
     * Superseded when a later run, clear, start or short query increments it; run then refuses to
     * write state.
     */
    private var epoch: Int = 0
    private var tagsPending = false
    private var hotPending = false

    init { loadTags(); loadHot() }

    /** 热门标签拉取（失败静默，不影响搜索）。 */
    fun loadTags() {
        // A failed fetch leaves tags empty, so a later call retries.
        if (tagsPending || _state.value.tags.isNotEmpty()) return
        tagsPending = true
        viewModelScope.launch {
            val tags = runCatching { fetchTags(TAG_WALL_SIZE) }.getOrDefault(emptyList())
            tagsPending = false
            _state.value = _state.value.copy(tags = tags)
        }
    }

    /** 热门内容预览拉取（失败静默）。 */
    fun loadHot() {
        if (hotPending || _state.value.hot.isNotEmpty()) return
        hotPending = true
        viewModelScope.launch {
            val items = runCatching { fetchHot(6) }.getOrDefault(emptyList())
            hotPending = false
            _state.value = _state.value.copy(hot = items)
        }
    }

    /** 输入变化：去空白，<2 清空并取消在途；>=2 防抖 350ms 后搜索。 */
    fun setQuery(raw: String) {
        // Raw text is displayed; trimmed text is searched and length-checked.
        val q = raw.trim()
        // 重置分页
        _state.value = _state.value.copy(query = raw, items = emptyList(), searched = false, error = null, nextCursor = "", hasMore = false)
        pending?.cancel()
        if (q.length < MIN_QUERY) {
            // Makes any earlier run drop its result even if its fetch still returns.
            epoch++
            _state.value = _state.value.copy(searching = false)
            return
        }
        pending = viewModelScope.launch {
            // Typing "ab" then "abc" within 350 ms cancels the first job here, so only "abc" is
            // searched.
            delay(DEBOUNCE_MS)
            run(q)
        }
    }

    /** Enter 立即搜。 */
    fun submit() {
        val q = _state.value.query.trim()
        if (q.length < MIN_QUERY) {
            _state.value = _state.value.copy(items = emptyList(), searched = false, error = "搜索词至少两个字")
            return
        }
        pending?.cancel()
        pending = viewModelScope.launch { run(q) }
    }

    /** 外部直接给关键词直接搜；会把 query 写入输入框。 */
    fun start(raw: String) {
        val q = raw.trim()
        // Short keywords are ignored without touching state.
        if (q.length < MIN_QUERY) return
        _state.value = _state.value.copy(query = raw, items = emptyList(), searched = false, error = null, nextCursor = "", hasMore = false)
        pending?.cancel()
        epoch++
        pending = viewModelScope.launch { run(q, "", false) }
    }

    fun clear() {
        pending?.cancel()
        epoch++
        // 清空后保留 tags / hot
        val t = _state.value.tags
        val h = _state.value.hot
        // Keeps loaded tags and hot items; everything else returns to defaults.
        _state.value = SearchUiState().copy(tags = t, hot = h)
    }

    /** 加载下一页。 */
    fun loadMore() {
        val st = _state.value
        // An empty cursor means no further page; searching blocks overlapping page requests.
        if (st.nextCursor.isEmpty() || st.searching) return
        _state.value = st.copy(searching = true)
        pending = viewModelScope.launch { run(st.query.trim(), st.nextCursor, true) }
    }

    private suspend fun run(q: String, cursor: String = "", append: Boolean = false) {
        val my = ++epoch
        _state.value = _state.value.copy(searching = true, error = null)
        val page = try {
            fetch(q, cursor, PAGE_SIZE)
        } catch (t: Throwable) {
            // 被取消的请求不显示错误
            if (t is CancellationException) throw t
            if (my != epoch) return
            _state.value = _state.value.copy(searching = false, error = t.message ?: "搜索失败")
            return
        }
        if (my != epoch) return
        // Paging appends: 30 shown plus a 30-item page gives 60; a first page replaces the list.
        val merged = if (append) _state.value.items + page.data else page.data
        _state.value = _state.value.copy(items = merged, searching = false, searched = true, nextCursor = page.nextCursor, hasMore = page.hasMore)
        // 首页才记录历史
        if (!append && page.data.isNotEmpty()) {
            // A failing history write is swallowed and leaves the results shown.
            runCatching { record(q) }
        }
    }
}
