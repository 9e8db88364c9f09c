/*
 * Drives the discover list by refetching everything with a growing limit instead of appending
 * pages. refresh and loadMore only set limit and call load; each load bumps a shared epoch so only
 * the newest response writes state.
 */
package xyz.belrolor.app.ui.discover

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import xyz.belrolor.app.data.ActivityItem
import xyz.belrolor.app.data.ApiError

/**
 * 发现页 ViewModel：
 * - 首屏 limit=120；「加载更多」每次 +120，上限 1000；
 * - 每次 load 前自增 epoch，写入状态时丢弃过期响应。
 */
class DiscoverViewModel(
    private val fetch: suspend (limit: Int) -> List<ActivityItem>,
    private val startLimit: Int = ACTIVITY_PAGE,
) : ViewModel() {

    private val _state = MutableStateFlow(DiscoverUiState())
    val state: StateFlow<DiscoverUiState> = _state.asStateFlow()

    private var limit = startLimit.coerceIn(ACTIVITY_PAGE, ACTIVITY_MAX)
    private var epoch = 0

    /**
     * Construction starts the first fetch immediately.
     */
    init { refresh() }

    /** 刷新：回到首屏上限重新拉取。 */
    fun refresh() {
        limit = startLimit.coerceIn(ACTIVITY_PAGE, ACTIVITY_MAX)
        load()
    }

    /** 加载更多；正在加载或已到底时忽略。 */
    fun loadMore() {
        val s = _state.value
        // Prevents raising limit again before the pending result lands.
        if (s.refreshing || s.loadingMore || s.atEnd) return
        if (limit >= ACTIVITY_MAX) return
        // With a page of 120 and a cap of 1000, limits step 120, 240 … 960, then clamp to 1000.
        limit = (limit + ACTIVITY_PAGE).coerceAtMost(ACTIVITY_MAX)
        load()
    }

    private fun load() {
        val target = limit
        val myEpoch = ++epoch
        _state.value = _state.value.copy(
            refreshing = target == ACTIVITY_PAGE,
            loadingMore = target != ACTIVITY_PAGE,
            lastError = null,
        )
        viewModelScope.launch {
            runCatching { fetch(target) }
                .onSuccess { list ->
                    if (myEpoch != epoch) return@onSuccess // 过期响应丢弃
                    _state.value = _state.value.copy(
                        items = list,
                        refreshing = false,
                        loadingMore = false,
                        loaded = true,
                        atEnd = target >= ACTIVITY_MAX || list.isEmpty(),
                        offline = false,
                    )
                }
                .onFailure { e ->
                    if (myEpoch != epoch) return@onFailure
                    // Items and loaded stay untouched, so the old list remains visible beside the
                    // error.
                    _state.value = _state.value.copy(
                        refreshing = false,
                        loadingMore = false,
                        lastError = e.message ?: "活动加载失败",
                        offline = e is ApiError.Offline,
                    )
                }
        }
    }
}
