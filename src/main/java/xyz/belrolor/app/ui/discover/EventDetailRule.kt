package xyz.belrolor.app.ui.discover

import kotlin.math.min
import xyz.belrolor.app.data.ActivityItem
import xyz.belrolor.app.i18n.AppLang
import xyz.belrolor.app.ui.common.minuteOf
import xyz.belrolor.app.ui.common.monthDayWeek

/** Maximum content width of the page. */
const val PAGE_MAX_WIDTH_DP = 640.0

/** Cover aspect used when the real one is unknown (16∶9). */
const val COVER_FALLBACK_ASPECT = 1.7777777777777777

/** Absolute cap on the cover height. */
const val COVER_MAX_HEIGHT_DP = 480.0

/** Share of the viewport height the cover may take at most. */
const val COVER_VIEWPORT_FRACTION = 0.62

/** Extra space below the detail content. */
const val DETAIL_BOTTOM_EXTRA_DP = 48.0

/** Size of the event info icons. */
const val EVENT_INFO_ICON_DP = 20.0

/**
 * These labels are fixed Chinese text and ignore lang.
 */
const val EVENT_FREE_LINE = "免费"
const val EVENT_ONLINE_LINE = "线上活动"
const val EVENT_REGISTER_LABEL = "去报名"

/** Cover display box from the decoded aspect: the height fits the available width and is capped by
 *  COVER_MAX_HEIGHT_DP and a fraction of the viewport; the width follows the ratio. */
fun eventCoverBoxOf(availableDp: Double, viewportDp: Double, ratio: Double): CoverBox {
    // A non-positive or NaN ratio falls back to 16∶9, never collapsing to zero.
    val r = if (ratio > 0) ratio else COVER_FALLBACK_ASPECT
    // The width follows the ratio, so a capped height also narrows the box. For example, 640 wide,
    // a viewport of 400 and ratio 1 give a cap of min(480, 248) = 248, so the box is 248×248.
    val h = (availableDp / r).coerceAtMost(min(COVER_MAX_HEIGHT_DP, viewportDp * COVER_VIEWPORT_FRACTION))
    return CoverBox(r * h, h)
}

/** Joins words with " · ". */
fun dotJoin(words: List<String>): String = words.joinToString(" · ")

/** "Address · Country": blank parts drop out; both blank → "". */
fun eventLocationText(item: ActivityItem): String {
    // Address always comes before country.
    val parts = mutableListOf<String>()
    if (item.address.isNotBlank()) parts.add(item.address)
    if (item.country.isNotBlank()) parts.add(item.country)
    return dotJoin(parts)
}

/** Registration link: the trimmed `url` when it isn't empty, otherwise the trimmed `sourceUrl`. */
fun eventRegisterUrl(item: ActivityItem): String {
    // A whitespace-only url falls back to sourceUrl, and the result is "" when both are blank.
    val url = item.url.trim()
    if (url.isNotEmpty()) return url
    return item.sourceUrl.trim()
}

/** Date and start time, with "–end" when the end minute differs from the start; null when the start
 *  can't be formatted. lang switches the language of the month and weekday. */
fun eventWhenText(item: ActivityItem, lang: AppLang = AppLang.Zh): String? {
    val date = monthDayWeek(item.startAt, lang) ?: return null
    val start = minuteOf(item.startAt) ?: return null
    // An end that can't be formatted is dropped, and only the start is shown.
    val end = item.endedAt?.let { minuteOf(it) }
    // Ends are compared as formatted minute text.
    val time = if (end != null && end != start) "$start–$end" else start
    return "$date $time"
}

/** Price line with a localized label. */
fun eventPriceLine(price: String, lang: AppLang = AppLang.Zh): String =
    (if (lang == AppLang.En) "Price: " else "费用：") + price
