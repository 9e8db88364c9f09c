package xyz.belrolor.app.ui.settings

import xyz.belrolor.app.data.BookmarkSnapshot
import xyz.belrolor.app.data.ReadMarkSnapshot
import xyz.belrolor.app.ui.common.dayShortOfMillis
import xyz.belrolor.app.ui.common.epochDayOfMillis
import xyz.belrolor.app.ui.common.weekStartEpochMillisOf

const val READING_DAY_MS = 24L * 3600 * 1000
const val READING_LAST_DAYS = 7
const val READING_TAG_MAX = 6
const val READING_FINISH_MAX = 5

/** The short label of the day [daysAgo] days before [nowEpoch]. */
fun readingDayAgoLabel(nowEpoch: Long, daysAgo: Int): String =
    dayShortOfMillis(nowEpoch - daysAgo * READING_DAY_MS)

/**
 * Pure reducer from raw read-marks + week bookmark count to display stats.
 * Read marks are sorted newest-first once; the streak, per-day counts, top tags and the
 * recent finishes of this week are all derived from that order.
 */
fun readingStatsOf(reads: List<ReadMarkSnapshot>, weekBookmarks: Int, nowEpoch: Long): ReadingStats {
    val since = weekStartEpochMillisOf(nowEpoch)
    val today = epochDayOfMillis(nowEpoch)
    val newestFirst = reads.sortedByDescending { it.readAtEpoch }
    val map = newestFirst.groupingBy { epochDayOfMillis(it.readAtEpoch) }.eachCount()
    // The streak may end yesterday if nothing has been read yet today.
    var streak = 0
    var d = if (map.containsKey(today)) today else today - 1
    // A missing day stops the count; with reads on days 10, 9 and 7 and today 10, the streak is 2.
    while (map.containsKey(d)) { streak++; d-- }
    // Oldest first: index 0 is six days ago and index 6 is today; days without reads give 0.
    val perDay = (0 until READING_LAST_DAYS).map { delta -> map[today - (READING_LAST_DAYS - 1 - delta)] ?: 0 }
    // Counts every token occurrence of this week's reads; equal counts sort by tag name so the order is stable.
    val topTags = newestFirst
        .filter { it.readAtEpoch >= since }
        .flatMap { r -> readingTagTokens(r.tags) }
        .groupingBy { it }.eachCount()
        .entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
        .take(READING_TAG_MAX)
        .map { ReadingTagCount(it.key, it.value) }
    // Untitled reads are dropped only here, so they still count toward weekReads.
    val recentFinishes = newestFirst
        .filter { it.readAtEpoch >= since }
        .filter { it.title.isNotEmpty() }
        .map { ReadingFinishRow(it.title, dayShortOfMillis(it.readAtEpoch)) }
        .take(READING_FINISH_MAX)
    val weekReads = newestFirst.count { it.readAtEpoch >= since }
    return ReadingStats(weekReads, weekBookmarks, streak, perDay, topTags, recentFinishes)
}

/** Splits a comma-separated tag string into its trimmed non-empty tokens. */
fun readingTagTokens(tags: String): List<String> =
    tags.split(',').map { it.trim() }.filter { it.isNotEmpty() }

/** Count of bookmarks saved at-or-after [sinceEpoch] (the weekly-saved tile). */
fun bookmarkSavedSinceCount(rows: List<BookmarkSnapshot>, sinceEpoch: Long): Int =
    rows.count { it.savedAtEpoch >= sinceEpoch }
