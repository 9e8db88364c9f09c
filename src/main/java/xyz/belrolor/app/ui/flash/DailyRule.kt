/*
 * Pure helpers that turn a list of daily reports and their bodies into what the daily module
 * shows. They keep up to a limit of distinct (day, slot) entries, pick one report by day and slot
 * with a fallback, and format day, month and slot labels. A report body goes through dailyBlocks
 * to find its first table. Header cells are matched by substring to locate the title, importance
 * and note columns, and each row becomes inline runs or a DailyRowCells. No state is shared
 * between calls in this file.
 */
package xyz.belrolor.app.ui.flash

import xyz.belrolor.app.data.DailyReport
import xyz.belrolor.app.i18n.AppLang
import xyz.belrolor.app.ui.daily.DailyBlock
import xyz.belrolor.app.ui.daily.DailyRun
import xyz.belrolor.app.ui.daily.dailyBlocks
import xyz.belrolor.app.ui.daily.dailyInlineRuns

/** 「哈希日报」模块的取舍规则。 */

/** 模块里取的行数上限。 */
const val DailyTakeRows = 3

/** 列表为空时的说明。 */
const val DailyEmptyListText = "还没有已发布的日报"

/** 有标题但正文为空时的说明。 */
const val DailyEmptyBodyText = "这一天只有标题，正文还没写。"

/** 读取失败时的说明。 */
const val DailyFetchFailedText = "读取失败"

/** 模块标题。 */
const val DailyModuleTitleText = "哈希日报"

/** 「查看全部 ›」入口文案。 */
const val DailyViewAllText = "查看全部 ›"

/** 风险提示段落的开头。 */
const val RiskNoteLead = "风险提示"

/**
 * 取行规则:跳过日期为空或标题空白的条目,按(日期, 时段)去重,最多取 [maxDays] 条。
 */
fun dailyRows(items: List<DailyReport>, maxDays: Int): List<DailyReport> {
    // The set is created per call, so duplicates are only detected within one list; the first
    // entry for a (day, slot) pair wins.
    val seen = HashSet<Pair<String, String>>()
    // Blank entries are filtered before dedup so they never claim a key, and take runs last so the
    // limit counts distinct rows: [A(d1,am), B(d1,am), C(d2,pm)] with maxDays 2 gives A, C.
    return items
        .filter { it.day.isNotEmpty() && it.title.isNotBlank() }
        .filter { seen.add(it.day to it.slot) }
        .take(maxDays)
}

/** 指定日期不在列表里时为 true;日期为空或列表为空时为 false。 */
fun dailyWindowMisses(items: List<DailyReport>, day: String): Boolean =
    day.isNotEmpty() && items.isNotEmpty() && items.none { it.day == day }

/** 按日期(时段非空时也比时段)挑一篇,没命中就退回第一篇。 */
fun dailyPick(items: List<DailyReport>, day: String, slot: String): DailyReport? =
    items.firstOrNull { it.day == day && (slot.isEmpty() || it.slot == slot) }
        ?: items.firstOrNull()

/** `YYYY-MM-DD` → `MM-DD`,其它格式原样返回。 */
fun dailyDayLabel(day: String): String =
    if (day.length == 10 && day[4] == '-' && day[7] == '-') day.substring(5) else day

/** `am` →「早」、`pm` →「晚」,其它为空串。 */
fun dailySlotLabel(slot: String): String = when (slot) {
    "am" -> "早"
    "pm" -> "晚"
    else -> ""
}

/** 行尾时段后缀:有时段时前置一个空格,否则为空串。 */
fun dailySlotSuffix(slot: String): String =
    dailySlotLabel(slot).let { if (it.isEmpty()) "" else " $it" }

/**
 * 正文首个表格的前 [maxRows] 行,取「标题」列(找不到该列时取该行第一个非空单元格)转成行内片段。
 * 正文里没有表格时返回空列表。
 */
fun dailyTakeLines(body: String, maxRows: Int): List<List<DailyRun>> {
    // Only the first table block counts; any later tables and all non-table blocks are ignored.
    val table = dailyBlocks(body).filterIsInstance<DailyBlock.Table>().firstOrNull() ?: return emptyList()
    // The first header cell containing the word wins; -1 means no title column.
    val titleCol = table.header.indexOfFirst { it.contains("标题") }
    // If the row is shorter than titleCol or the column is missing, the first non-empty cell is
    // used, and "" if every cell is empty.
    return table.rows.take(maxRows).map { row ->
        val title = if (titleCol >= 0 && titleCol < row.size) row[titleCol] else row.firstOrNull { it.isNotEmpty() } ?: ""
        dailyInlineRuns(title, false)
    }
}

/** 是否为风险提示段落。 */
fun dailyIsRiskNote(text: String): Boolean = text.startsWith(RiskNoteLead)

/**
 * 按表头找出重要性、标题、说明三列,把每行取成 [DailyRowCells];
 * 标题列缺失时退回该行第一个非空单元格。
 */
fun dailyTableRows(header: List<String>, rows: List<List<String>>): List<DailyRowCells> {
    // Each index is the first header cell matching either word, or -1; for header
    // ["级别","标题","关键信息"] they are 0, 1, 2.
    val importanceCol = header.indexOfFirst { it.contains("重要") || it.contains("级别") }
    val titleCol = header.indexOfFirst { it.contains("标题") }
    val noteCol = header.indexOfFirst { it.contains("关键") || it.contains("说明") }
    // Every row yields exactly one result in the same order, even if all its cells are empty;
    // missing or out-of-range columns give "".
    return rows.map { row ->
        val title = if (titleCol >= 0 && titleCol < row.size) row[titleCol] else row.firstOrNull { it.isNotEmpty() } ?: ""
        DailyRowCells(
            importance = if (importanceCol >= 0 && importanceCol < row.size) row[importanceCol] else "",
            title = title,
            note = if (noteCol >= 0 && noteCol < row.size) row[noteCol] else "",
        )
    }
}

/** 重要性文字 → 档位:含「高」为 high,含「中」为 mid,其余 low。 */
fun dailyImportanceRank(importance: String): String = when {
    // "高" is tested first, so text containing both "高" and "中" ranks high.
    importance.contains("高") -> "high"
    importance.contains("中") -> "mid"
    else -> "low"
}

/** `YYYY-MM-DD` → `DD`,其它格式原样返回。 */
fun dailyDayNum(day: String): String =
    if (day.length == 10 && day[4] == '-' && day[7] == '-') day.substring(8) else day

/** `YYYY-MM-DD` →「M月」(去掉前导 0),其它格式原样返回。 */
fun dailyMonthLabel(day: String): String {
    // Only the length and dash positions are checked, not whether the other characters are digits.
    if (day.length == 10 && day[4] == '-' && day[7] == '-') {
        // A month part "03" trims to "3", giving "3月"; "10" is left as is.
        val month = day.substring(5, 7).trimStart('0')
        // A month part of "00" trims to empty, so it shows as "0月".
        return (if (month.isEmpty()) "0" else month) + "月"
    }
    // Input of any other shape comes back unchanged, without the "月" suffix.
    return day
}

/** 所选那天已不在接口返回的最近 [limit] 条里时的说明。 */
fun dailyMissingText(limit: Int, lang: AppLang = AppLang.Zh): String =
    if (lang == AppLang.En) {
        "That day's briefing is gone (the API only serves the latest $limit)"
    } else {
        "这一天的日报已经不在了（接口只给最近 $limit 条）"
    }

/** 圆点在行内垂直居中时的顶部偏移(dp)。 */
fun dailyDotTopDp(lineHeightDp: Float, dotSizeDp: Float, scale: Float): Float =
    (lineHeightDp * scale - dotSizeDp) / 2f
