package xyz.belrolor.app.ui.calendar

import xyz.belrolor.app.AppContainer
import xyz.belrolor.app.data.CalendarItem

/**
 * The default [CalendarViewModel] fetcher: loads calendar items through the
 * container's HTTP client.
 */
internal class CalendarFetcher(private val container: AppContainer) {
    /**
     * Arguments pass through unchanged, and any HTTP failure propagates to the caller.
     */
    suspend operator fun invoke(start: String, end: String, source: String): List<CalendarItem> =
        container.http.calendar(start, end, source)
}
