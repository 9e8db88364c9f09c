package xyz.belrolor.app.ui.calendar

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import xyz.belrolor.app.data.ApiError
import xyz.belrolor.app.data.CalendarItem

/**
 * Owns the month-calendar state. Loads the current month on creation and re-fetches on
 * [refresh], which is public so callers can drive it.
 *
 * Only the month window is queried; the type filter is passed along with it (the chips just
 * call [setType], which re-runs the same per-month fetch and replaces the list).
 *
 * `fetch` is injected so the data source can be swapped.
 */
class CalendarViewModel(
    private val fetch: suspend (from: String, to: String, type: String?) -> List<CalendarItem>,
    today: () -> LocalDate = { LocalDate.now(CalendarZone) },
) : ViewModel() {

    // today() is read only here, so the starting month is fixed at creation and later calls work
    // from the state's month.
    private val _state = MutableStateFlow(CalendarUiState(month = YearMonth.from(today())))
    val state: StateFlow<CalendarUiState> = _state.asStateFlow()

    private var epoch = 0

    init {
        refresh()
    }

    /** (Re)load the current month window with the current filter. */
    fun refresh() {
        val month = _state.value.month
        val type = _state.value.type
        // Each refresh takes a new token. Any earlier load still in flight becomes stale once
        // epoch moves past its value.
        val e = ++epoch
        val (from, to) = monthWindow(month)
        // Clears the old error but keeps the previous items visible until the new load finishes.
        _state.value = _state.value.copy(refreshing = true, lastError = null)
        viewModelScope.launch {
            try {
                val items = fetch(from.toString(), to.toString(), type)
                // Drop results of a load that was superseded by a newer one.
                if (e != epoch || _state.value.month != month || _state.value.type != type) return@launch
                _state.value = _state.value.copy(items = items, refreshing = false, loaded = true, offline = false)
            } catch (t: Throwable) {
                // A superseded failure also returns early, so a stale error cannot overwrite the
                // state or clear refreshing set by a newer load.
                if (e != epoch || _state.value.month != month || _state.value.type != type) return@launch
                // Items are left as they were. offline is true only for ApiError.Offline.
                _state.value = _state.value.copy(
                    refreshing = false,
                    lastError = t.message ?: "日历加载失败",
                    offline = t is ApiError.Offline,
                )
            }
        }
    }

    /** Set the type filter and re-query this month. */
    fun setType(type: String) {
        // Picking the current filter again does nothing, so no extra fetch is started.
        if (_state.value.type == type) return
        _state.value = _state.value.copy(type = type)
        refresh()
    }
}
