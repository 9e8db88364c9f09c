/*
 * Pure helpers for the calendar page that turn fetched CalendarItem records into display rows and
 * query parameters. A month key ("YYYY-MM") selects the month; calendarWindowFrom and
 * calendarWindowTo widen it by CALENDAR_PAD_DAYS on each side, with months starting at midnight
 * UTC+8, to form the fetch range. calendarRowPlan keeps only that month's items and flattens them
 * into day header rows, each followed by its event rows, using the text helpers above it.
 * calendarAnchorIndexOf then picks the row to scroll to for today.
 */
package xyz.belrolor.app.ui.calendar

import xyz.belrolor.app.data.CalendarItem
import xyz.belrolor.app.i18n.AppLang
import xyz.belrolor.app.ui.common.dayTextAt
import xyz.belrolor.app.ui.common.epochDayAt
import xyz.belrolor.app.ui.common.epochDayOf
import xyz.belrolor.app.ui.common.epochSecondsOf
import xyz.belrolor.app.ui.common.isoUtcOf
import xyz.belrolor.app.ui.common.minuteOf
import xyz.belrolor.app.ui.common.monthDayWeekAt
import xyz.belrolor.app.ui.common.monthKeyOfEpochDay

/**
 * 日历页纯函数：分类顺序 / 月键 / 拉取窗口 / 行排版投影 / 锚点定位。
 */

/** 无法解析时间时的占位。 */
const val CALENDAR_NO_CLOCK = "--:--"
/** 全天标记（00:00 起始），替换 HH:mm。 */
const val CALENDAR_ALL_DAY = "全天"
/** 符号与项目名皆空时的标题。 */
const val CALENDAR_NO_NAME = "未命名"
/** 今日标记。 */
const val CALENDAR_TODAY_MARK = "今天"
/** 空月份。 */
const val CALENDAR_EMPTY_MONTH = "这个月还没有日历条目"
/** 所选类型本月无条目。 */
const val CALENDAR_EMPTY_TYPE = "这类事件这个月没有安排"
/** 拉取失败。 */
const val CALENDAR_FETCH_FAILED = "日历加载失败"

/** 拉取窗口在月前、月后各延展的天数。 */
const val CALENDAR_PAD_DAYS = 7

/** splitmix64 增量常量。 */
private const val CapsuleSlotGamma: ULong = 0x9E3779B97F4A7C15uL

/**
 * Used to pad the window by whole days: 7 × 86400 = 604800 seconds on each side.
 */
private const val SecondsPerDay = 86400L

/** 固定的事件类型顺序。 */
val CalendarTypeOrder: List<String> = listOf(
    "listing", "delist",
    "unlock", "tge", "airdrop", "vote",
    "fork", "conference",
)

/** 按固定类型顺序返回 items 中出现过的类型。 */
fun calendarTypesPresent(items: List<CalendarItem>): List<String> {
    val present = LinkedHashSet<String>()
    // The set removes duplicate types; types missing from CalendarTypeOrder are dropped by the
    // filter below.
    items.forEach { present.add(it.eventType) }
    return CalendarTypeOrder.filter { it in present }
}

/** epochSeconds 所在月的月键（"YYYY-MM"）。 */
fun calendarMonthKey(epochSeconds: Long): String = monthKeyOfEpochDay(epochDayAt(epochSeconds))

/** epochSeconds 所在天的 epochDay。 */
fun calendarTodayEpochDay(epochSeconds: Long): Long = epochDayAt(epochSeconds)

/** 条数文案。 */
fun calendarCountLine(count: Int, lang: AppLang = AppLang.Zh): String =
    if (lang == AppLang.En) "$count items" else "$count 条"

/** 条目行时间：00:00=全天、否则 HH:mm、无法解析时占位。 */
fun calendarTimeText(eventTime: String, lang: AppLang = AppLang.Zh): String = minuteOf(eventTime)?.let {
    // An event starting exactly at midnight is shown as all day, not as "00:00".
    if (it == "00:00") {
        if (lang == AppLang.En) "All day" else CALENDAR_ALL_DAY
    } else {
        it
    }
} ?: CALENDAR_NO_CLOCK

/** 条目行标题：符号优先、项目名兜底、皆空→未命名。 */
fun calendarTitle(symbol: String, project: String, lang: AppLang = AppLang.Zh): String = when {
    // Only emptiness is checked, so a symbol of spaces still wins over the project name.
    symbol.isNotEmpty() -> symbol
    project.isNotEmpty() -> project
    else -> if (lang == AppLang.En) "Untitled" else CALENDAR_NO_NAME
}

/** 条目行副标题（项目名，仅与符号并存时）。 */
fun calendarSubtitle(symbol: String, project: String): String =
    if (symbol.isNotEmpty() && project.isNotEmpty()) project else ""

/** 日期行标记：今天=「今天」、其余=空。 */
fun calendarDayMark(dayEpochDay: Long, todayEpochDay: Long, lang: AppLang = AppLang.Zh): String =
    if (dayEpochDay == todayEpochDay) if (lang == AppLang.En) "Today" else CALENDAR_TODAY_MARK else ""

/**
 * 按 id 经 splitmix64 混合后稳定映射到 [0, slots) 的胶囊格位；slots ≤ 0 时返回 0。
 */
fun calendarCapsuleSlotFor(id: Long, slots: Int): Int {
    if (slots <= 0) return 0
    // toULong keeps the bit pattern, so negative ids hash without error.
    var z = id.toULong() + CapsuleSlotGamma
    z = (z xor (z shr 30)) * 0xBF58476D1CE4E5B9uL
    z = (z xor (z shr 27)) * 0x94D049BB133111EBuL
    z = z xor (z shr 31)
    // The top 32 bits fit in 0..2^32-1 as a Long, so the remainder is never negative; with slots =
    // 8 the result is 0..7.
    return ((z shr 32).toLong() % slots).toInt()
}

/** 下一月的月键——"2026-01" -> "2026-02"；12 月 -> 次年 "-01"；入参非法原样返回。 */
fun calendarNextMonthKey(monthKey: String): String {
    val year = monthKey.substringBefore("-").toIntOrNull() ?: return monthKey
    val month = monthKey.substringAfter("-").toIntOrNull() ?: return monthKey
    // Catches keys such as "2026-13" or "0-05", which parse but are not valid months.
    if (year <= 0 || month !in 1..12) return monthKey
    // "2026-12" gives "2027-01"; "2026-3" gives "2026-04" because the month is re-padded.
    return if (month == 12) "${year + 1}-01" else "$year-${(month + 1).toString().padStart(2, '0')}"
}

/** 月初 00:00（UTC+8）的 epochSeconds；非法 → null。 */
private fun monthStartSeconds(monthKey: String): Long? =
    epochSecondsOf("$monthKey-01T00:00:00+08:00")

/** 拉取窗口起（UTC ISO）——月初前 [CALENDAR_PAD_DAYS] 天；非法 → ""。 */
fun calendarWindowFrom(monthKey: String): String =
    monthStartSeconds(monthKey)?.let { isoUtcOf(it - CALENDAR_PAD_DAYS * SecondsPerDay) } ?: ""

/** 拉取窗口止（UTC ISO）——下月初后 [CALENDAR_PAD_DAYS] 天；非法 → ""。 */
fun calendarWindowTo(monthKey: String): String =
    monthStartSeconds(calendarNextMonthKey(monthKey))?.let { isoUtcOf(it + CALENDAR_PAD_DAYS * SecondsPerDay) } ?: ""

/**
 * 把 items 中属于 monthKey 的条目按天分组、天升序排列，每天先出一行日期行，再按时间、id 升序出条目行。
 * `CalendarRowView.itemIndex` 为条目在 items 中的下标。
 */
fun calendarRowPlan(
    items: List<CalendarItem>,
    monthKey: String,
    todayEpochDay: Long,
    capsuleSlots: Int,
): List<CalendarRowView> {
    // 仅保留本月且时间可解析的条目，按 epochDay 分组记下标。
    val byDay = LinkedHashMap<Long, MutableList<Int>>()
    // Indices, not copies, are grouped so each event row can report its position in the original
    // items list.
    items.forEachIndexed { index, item ->
        val day = epochDayOf(item.eventTime) ?: return@forEachIndexed
        // Items from the padded days outside the month are fetched but never shown.
        if (monthKeyOfEpochDay(day) != monthKey) return@forEachIndexed
        byDay.getOrPut(day) { mutableListOf() }.add(index)
    }
    val rows = ArrayList<CalendarRowView>()
    // Keys are sorted here because the map keeps items' arrival order, not day order.
    byDay.keys.sorted().forEach { day ->
        // 行序：时间升序、同刻按 id。
        val dayItems = byDay.getValue(day).sortedWith(compareBy({ items[it].eventTime }, { items[it].id }))
        // Header rows use -1 and empty strings for the event-only fields.
        rows += CalendarRowView(
            key = "d-${dayTextAt(day)}",
            isDay = true,
            dayEpochDay = day,
            label = monthDayWeekAt(day),
            mark = calendarDayMark(day, todayEpochDay),
            count = dayItems.size,
            itemIndex = -1,
            timeText = "",
            title = "",
            subtitle = "",
            slug = "",
            capsuleIndex = -1,
        )
        for (itemIndex in dayItems) {
            val item = items[itemIndex]
            // Text helpers run with their default Chinese language here.
            rows += CalendarRowView(
                key = "e-${item.id}",
                isDay = false,
                dayEpochDay = day,
                label = "",
                mark = "",
                count = 0,
                itemIndex = itemIndex,
                timeText = calendarTimeText(item.eventTime),
                title = calendarTitle(item.symbol, item.project),
                subtitle = calendarSubtitle(item.symbol, item.project),
                slug = item.slug,
                capsuleIndex = calendarCapsuleSlotFor(item.id, capsuleSlots),
            )
        }
    }
    return rows
}

/**
 * 首个 ≥ todayEpochDay 的下标；皆早于今天 → 末位；空 → -1。
 */
fun calendarAnchorIndex(dayEpochDays: List<Long>, todayEpochDay: Long): Int {
    if (dayEpochDays.isEmpty()) return -1
    // Example: days [10, 10, 12] with today 11 give 2; with today 13 no day matches and the last
    // index 2 is used; with today 9 the result is 0.
    val anchor = dayEpochDays.indexOfFirst { it >= todayEpochDay }
    // Header rows come before their day's event rows, so when a day on or after today exists, its
    // header is the match.
    return if (anchor >= 0) anchor else dayEpochDays.lastIndex
}

/** 以各行的 dayEpochDay 求 [calendarAnchorIndex]。 */
fun calendarAnchorIndexOf(rows: List<CalendarRowView>, todayEpochDay: Long): Int =
    calendarAnchorIndex(rows.map { it.dayEpochDay }, todayEpochDay)
