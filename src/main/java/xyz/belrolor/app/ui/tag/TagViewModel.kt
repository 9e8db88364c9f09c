/*
 * Loads a tag's items through the injected fetch and publishes every change as a TagUiState
 * StateFlow. The first page loads on construction or on retry with an empty cursor, and later
 * pages load through loadMore with the stored cursor. A shared epoch counter lets only the most
 * recently started load write its outcome.
 */
package xyz.belrolor.app.ui.tag

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import xyz.belrolor.app.data.FlashPage

/** 话题页分页大小 */
private const val PAGE_SIZE = 30

/** 话题页 VM：首屏与滚动分页追加共用同一个 fetch，错误后可 retry 重拉首屏。 */
class TagViewModel(
    // 目标话题名，作初始状态与 fetch 入参
    private val tag: String,
    // 拉取话题页（首屏 + 分页同一个）
    private val fetch: suspend (tag: String, cursor: String, limit: Int) -> FlashPage,
) : ViewModel() {
    private val _state = MutableStateFlow(TagUiState(tag = tag))
    val state: StateFlow<TagUiState> = _state.asStateFlow()

    // 请求代次：每次 load 换代，叠加时旧请求回来直接丢弃
    private var epoch = 0

    init { viewModelScope.launch { load(cursor = "") } }

    // 重试首屏：以空游标重新拉取首屏
    fun retry(): Job = viewModelScope.launch { load(cursor = "") }

    // 游标为空（无下一页）或正在加载中即忽略，避免重复追加；否则置 loading 再用游标追加
    fun loadMore() {
        val s = _state.value
        if (s.nextCursor.isEmpty() || s.loading) return
        // This is set synchronously, before the coroutine starts, so a second call made right
        // after returns at the check above.
        _state.value = s.copy(loading = true)
        viewModelScope.launch { load(cursor = s.nextCursor, append = true) }
    }

    // 首屏（cursor ""）与分页追加（cursor 非空）走同一个 fetch：
    // 成功 → 首屏替换 items，追加则接到现有 items 后，并维护 nextCursor / hasMore；
    // 失败 → 写入错误文案。
    // epoch 代次守卫：慢请求回来若已被新一轮替换，直接丢弃避免陈旧覆盖。
    private suspend fun load(cursor: String, append: Boolean = false) {
        // If the load from init got epoch 1 and retry then took 2, the first result sees e !=
        // epoch and is dropped.
        val e = ++epoch
        _state.value = _state.value.copy(loading = true, error = null)
        runCatching { fetch(tag, cursor, PAGE_SIZE) }
            .onSuccess { page ->
                if (e != epoch) return
                // Appending keeps order, so 30 existing items plus a 30-item page give 60 items.
                val merged = if (append) _state.value.items + page.data else page.data
                _state.value = _state.value.copy(
                    items = merged,
                    loading = false,
                    settled = true,
                    nextCursor = page.nextCursor,
                    hasMore = page.hasMore,
                )
            }
            .onFailure { t ->
                if (e != epoch) return
                // Items and nextCursor are left unchanged, so pages already loaded stay visible
                // after a failed append.
                _state.value = _state.value.copy(
                    loading = false,
                    settled = true,
                    error = t.message ?: "加载失败",
                )
            }
    }
}
