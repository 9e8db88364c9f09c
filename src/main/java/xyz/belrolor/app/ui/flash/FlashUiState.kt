package xyz.belrolor.app.ui.flash

import xyz.belrolor.app.data.ContentItem
import xyz.belrolor.app.data.DailyReport
import xyz.belrolor.app.data.FlashCategory
import xyz.belrolor.app.data.MarketMetric
import xyz.belrolor.app.data.OpsBanner

/**
 * Full UI state for the flash feed.
 *
 *  - refreshing: a refresh of the list is in progress.
 *  - loadingMore: the next page is being loaded at the bottom.
 *  - atEnd: no further pages to load.
 *  - offline: shown when the data is backed by cache.
 */
data class FlashUiState(
    val items: List<ContentItem> = emptyList(),
    val column: ColumnFilter = ColumnFilter.Flash,
    val coin: String = "",
    val type: String = "",
    val topic: String = "",
    val category: FlashCategory = FlashCategory.All,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val atEnd: Boolean = false,
    val lastError: String? = null,
    val offline: Boolean = false,
    val readSlugs: Set<String> = emptySet(),
    val bookmarkSlugs: Set<String> = emptySet(),
    val daily: List<DailyReport> = emptyList(),
    val banners: List<OpsBanner> = emptyList(),
    val metrics: List<MarketMetric> = emptyList(),
)
