package xyz.belrolor.app.ui.calendar

import java.time.YearMonth
import xyz.belrolor.app.data.CalendarItem

/** Immutable UI state for [CalendarScreen]. */
data class CalendarUiState(
    val month: YearMonth = YearMonth.now(CalendarZone),
    val items: List<CalendarItem> = emptyList(),
    val type: String = "",
    val refreshing: Boolean = false,
    val loaded: Boolean = false,
    val lastError: String? = null,
    val offline: Boolean = false,
) {
    /** Event types present in [items], for the type filter menu. */
    val types: List<String> get() = calendarTypesPresent(items)
}
