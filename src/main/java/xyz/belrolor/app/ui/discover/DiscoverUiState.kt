/*
 * Immutable discover-screen snapshot: fetched items plus loading, paging, error and offline flags,
 * with two counts recomputed from items on each read.
 */
package xyz.belrolor.app.ui.discover

import xyz.belrolor.app.data.ActivityItem

/** 发现页状态。 */
data class DiscoverUiState(
    val items: List<ActivityItem> = emptyList(),
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val loaded: Boolean = false,
    val atEnd: Boolean = false,
    val lastError: String? = null,
    val offline: Boolean = false,
) {
    val pastStart: Int get() = activityPastStart(items)
    val upcomingCount: Int get() = activityUpcomingCount(items)
}
