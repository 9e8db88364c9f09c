package xyz.belrolor.app.ui.discover

import xyz.belrolor.app.data.ActivityItem
import xyz.belrolor.app.i18n.AppLang
import xyz.belrolor.app.ui.common.friendlyDay
import xyz.belrolor.app.ui.common.minuteOf

/*
 * Pure, Android-free data mappers for the Discover activities tab.
 *
 * Covers: paging/cap, past-boundary scan, count copy, time copy.
 */

/** Upper bound on the number of activities kept by the client. */
const val ACTIVITY_MAX = 1000
/**
 * At this page size ACTIVITY_MAX is reached on the ninth page: 8 × 120 = 960, so that page adds
 * only 40.
 */
const val ACTIVITY_PAGE = 120

/** Stable cover asset key used for activity rows. */
const val ACTIVITY_ART_KEY = "conference"

/**
 * Index of the first past activity (every later index belongs to the past
 * block), or -1 when no activity is past.
 */
fun activityPastStart(items: List<ActivityItem>): Int =
    items.indexOfFirst { it.isPast }

/** Number of upcoming activities: the items before the past boundary. */
fun activityUpcomingCount(items: List<ActivityItem>): Int {
    // This assumes every upcoming item comes before every past one. A first past item at index 3
    // means items 0–2 are upcoming, so the count is 3.
    val pastStart = activityPastStart(items)
    return if (pastStart < 0) items.size else pastStart       // no past → all upcoming; else the block before boundary
}

/**
 * Day and start time of an activity, with the end time appended when it is
 * known and differs from the start. Only the day when the start time can't be read.
 */
fun activityWhen(item: ActivityItem, lang: AppLang = AppLang.Zh): String {
    val day = friendlyDay(item.startAt, lang)
    // When the start minute can't be read, the end time is dropped too, even if it is readable.
    val start = minuteOf(item.startAt) ?: return day
    // A missing or unreadable end time leaves only the start time.
    val end = item.endedAt?.let(::minuteOf)
    // An end equal to the start shows a single time, so you never get "14:00–14:00".
    return if (end != null && end != start) "$day $start–$end" else "$day $start"
}

/**
 * Count line: ZH `近期 N 场 · 共 M 场` / EN `N upcoming · M total`.
 */
fun discoverCountLine(
    upcoming: Int,
    total: Int,
    lang: AppLang = AppLang.Zh,
): String = if (lang == AppLang.En) "$upcoming upcoming · $total total"
    else "近期 $upcoming 场 · 共 $total 场"

/** The 往期回顾 (past review) divider title between the upcoming and past blocks. */
const val DISCOVER_PAST_SECTION = "往期回顾"

/** Title alpha for rows in the past block. */
const val PAST_TITLE_ALPHA = 0.62f

/** Terminal line shown at the end of the list. */
const val DISCOVER_END_LINE = "到这里就是全部活动了"

/** Headline shown when there are no activities. */
const val DISCOVER_EMPTY_TITLE = "暂时没有活动"

/** The refresh hint under [DISCOVER_EMPTY_TITLE]. */
const val DISCOVER_EMPTY_HINT = "下拉可以重新拉一次清单"

/** Line shown beside a previously fetched list when a refresh failed. */
const val DISCOVER_OFFLINE_LINE = "网络不可用，显示的是已拉到的清单"

/** Message shown when loading the activities failed. */
const val DISCOVER_FETCH_FAILED = "活动加载失败"
