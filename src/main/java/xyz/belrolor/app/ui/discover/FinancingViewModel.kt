/*
 * Drives the financing list by re-fetching everything up to a growing limit: refresh resets the
 * limit to one page, loadMore adds a page up to the maximum, and both go through load, which flags
 * the state busy and launches fetch. Each load bumps a shared epoch, so only the newest request's
 * result or error reaches the state flow. Results replace the items instead of being appended.
 */
package xyz.belrolor.app.ui.discover

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import xyz.belrolor.app.data.ApiError
import xyz.belrolor.app.data.FinancingItem

/**
 * Financing screen VM. The network call is injected as [fetch] (called with the current page
 * limit), so the source of financing items can change without touching this class.
 */
class FinancingViewModel(
    private val fetch: suspend (limit: Int) -> List<FinancingItem>,
    startLimit: Int = FINANCING_PAGE,
) : ViewModel() {
    private val _state = MutableStateFlow(FinancingUiState())
    val state: StateFlow<FinancingUiState> = _state.asStateFlow()

    private var limit = startLimit.coerceIn(FINANCING_PAGE, FINANCING_MAX)
    // Drop-stale guard: only the latest load's callbacks apply.
    private var epoch = 0

    init { refresh() }

    fun refresh() {
        limit = FINANCING_PAGE
        load()
    }

    fun loadMore() {
        val s = _state.value
        // Skips while any load is in flight or the list has ended, so the limit is not bumped
        // twice for one pending page.
        if (s.refreshing || s.loadingMore || s.atEnd || limit >= FINANCING_MAX) return
        limit = (limit + FINANCING_PAGE).coerceAtMost(FINANCING_MAX)
        load()
    }

    private fun load() {
        val requestLimit = limit
        // An older coroutine that finishes after this increment sees a different epoch and
        // discards its result.
        val epochAtStart = ++epoch
        // A request for exactly one page counts as a refresh and anything larger as load-more;
        // lastError is cleared before the fetch starts.
        _state.value = _state.value.copy(
            refreshing = requestLimit == FINANCING_PAGE,
            loadingMore = requestLimit != FINANCING_PAGE,
            lastError = null,
        )
        viewModelScope.launch {
            runCatching { fetch(requestLimit) }
                .onSuccess { items ->
                    if (epochAtStart != epoch) return@onSuccess
                    _state.value = _state.value.copy(
                        items = items,
                        refreshing = false,
                        loadingMore = false,
                        loaded = true,
                        atEnd = requestLimit >= FINANCING_MAX || items.isEmpty(),
                        offline = false,
                    )
                }
                .onFailure { e ->
                    if (epochAtStart != epoch) return@onFailure
                    _state.value = _state.value.copy(
                        refreshing = false,
                        loadingMore = false,
                        lastError = e.message ?: "融资加载失败",
                        offline = e is ApiError.Offline,
                    )
                }
        }
    }
}
