package xyz.belrolor.app.ui.settings

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import xyz.belrolor.app.container
import xyz.belrolor.app.ui.common.weekStartEpochMillisOf

/**
 * Read-only rollup feeding the Reading feature: combines read rows, the bookmarks saved this
 * week and the content cache into [ReadingStats].
 */
class ReadingViewModel(context: Context) : ViewModel() {

    /**
     * Captured once; the bookmark count keeps this start while read stats take the current week on
     * each emission.
     */
    private val weekStart = weekStartEpochMillisOf(System.currentTimeMillis())

    /**
     * Recomputes when any source emits, shows empty stats until all three have emitted, and keeps
     * the queries alive five seconds after the last subscriber leaves.
     */
    val stats: StateFlow<ReadingStats> = combine(
        context.container().db.readDao().observeRows(),
        context.container().db.bookmarkDao().observeCountSavedSince(weekStart),
        context.container().db.contentDao().observeAll(),
    ) { rows, weeklyBookmarks, content ->
        readingStatsOf(readStatRows(rows, content), weeklyBookmarks, System.currentTimeMillis())
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ReadingStats.empty())

    /** Short label for the day [daysAgo] days before now. */
    fun dayLabel(daysAgo: Int): String = readingDayAgoLabel(System.currentTimeMillis(), daysAgo)
}
