/*
 * Computes the share poster's text content and vertical layout, with no Android dependencies.
 * posterContent builds a PosterContent from a ContentDetail. Its title and summary are split into
 * units, measured with caller-supplied width functions, and packed into at most PosterTitleLines
 * and PosterSummaryLines lines. posterMeasure turns the real title and summary line counts into
 * section tops and a body line budget within PosterHeightPx. posterSettle then takes the laid-out
 * body line count and returns the final canvas height. The px constants are read by these
 * functions, by posterSpec and by the renderer, so changing one moves every consumer together.
 */
package xyz.belrolor.app.ui.share

import xyz.belrolor.app.data.ContentDetail
import xyz.belrolor.app.i18n.AppLang
import xyz.belrolor.app.ui.common.yearDayMinute

data class PosterContent(
    val slug: String,
    val title: List<String>,
    val summary: List<String>,
    val type: String,
    val time: String,
    val coins: String,
    val articleUrl: String,
    val posterUrl: String,
    // Defaults to zh.
    val lang: AppLang = AppLang.Zh,
)

/** 海报主体正文最多行数 —— 预算与真排版共用这一个数，杜绝漂移。 */
internal const val BodyMaxLines = 12

// --- 版式常量（px；真排版与预算函数共读，禁止各自硬编码） ---
// 这一组与 posterSpec() 互为镜像：渲染端只念常量，规格只报常量。
/** 下半文字卡内边距。 */
const val PosterCardInsetPx = 48f
/** 卡内正文距卡顶的 pad。 */
const val BodyPadTopPx = 44f
/** 正文段距摘要段下缘的留白。 */
const val SummaryGap = 36f
/** 正文末行距页脚块的留白。 */
const val ContentFooterGap = 44f
/** 页脚块下方的底部留白。 */
const val BandPadBottomPx = 64f
/** 下半卡距顶。 */
const val CardTopPx = 96f

const val TitleGap = 28f

/**
 * A body line is 30 × 1.55 = 46.5 px tall, and this height is used both for the body budget and
 * for the coins row.
 */
const val BodyLeading = 1.55f
/**
 * The title cap is passed to wrapByWidth and also reported through posterSpec.
 */
internal const val PosterTitleLines = 4
const val MetaGap = 40f

const val TitleLeading = 1.3f
const val SummaryLeading = 1.5f
const val PosterPaddingPx = 56f
const val ChipH = 52f
const val IconTilePx = 60f
/** coins 行与正文之间的留白。 */
const val AttributionGap = 16f
const val FootBtnTopPx = 108f
const val FootBtnHPx = 60f
/**
 * QrSizePx is an Int, while the padded plate is a Float: 180 + 2 × 16 = 212 px.
 */
const val QrSizePx = 180
const val QrPadPx = 16f

/** 画布宽高与标题/摘要/正文字号，与渲染端同一组常量。 */
const val PosterWidthPx = 1080
/**
 * PosterHeightPx is both the space budgeted in posterMeasure and the hard cap on the settled
 * height in posterSettle.
 */
const val PosterHeightPx = 1620
const val PosterTitleTextPx = 56f
/** 摘要字号。 */
const val PosterSummaryTextPx = 32f
const val PosterBodyTextPx = 30f

/**
 * 排版核心：纯函数，无 Android 依赖。
 * 按标题、摘要的实际行数与 coins 是否在场，算出各段起点、除正文外的刚性总高，
 * 以及在 [PosterHeightPx] 内还能放下的正文行数（封顶 [BodyMaxLines]）。
 */
fun posterMeasure(titleLines: Int, summaryLines: Int, hasCoins: Boolean): PosterLayout {
    val titleLhPx = PosterTitleTextPx * TitleLeading
    val summaryLhPx = PosterSummaryTextPx * SummaryLeading
    val bodyLhPx = PosterBodyTextPx * BodyLeading
    // The band bottom is fixed, so the chip sits at 264 and the title at 264 + 52 + 40 = 356.
    val bandBottomPx = 220f
    val chipTopPx = bandBottomPx + 44f
    val titleTopPx = chipTopPx + ChipH + MetaGap
    // 标题/摘要/正文的起点都随真实行数推移
    val summaryTopPx = titleTopPx + titleLines * titleLhPx + TitleGap
    // With 2 title lines and 3 summary lines, the summary starts at 356 + 2 × 72.8 + 28 = 529.6
    // and the body at 529.6 + 3 × 48 + 36 = 709.6.
    val bodyTopPx = summaryTopPx + summaryLines * summaryLhPx + SummaryGap
    // coins 在场时多占一行正文行高外加留白
    val contentBottomPx = if (hasCoins) AttributionGap + bodyTopPx + bodyLhPx else bodyTopPx
    val footerBlockPx = posterFooterBlockPx()
    val fixedWithoutBodyPx = contentBottomPx + ContentFooterGap + footerBlockPx
    // With coins present, fixed = (16 + 709.6 + 46.5) + 44 + 320 = 1136.1, so the budget is (1620
    // − 1136.1) / 46.5 = 10.4, truncated to 10. If the fixed height exceeds the canvas, the
    // negative result is coerced to 0.
    val bodyBudget = ((PosterHeightPx - fixedWithoutBodyPx) / bodyLhPx).toInt().coerceIn(0, BodyMaxLines)
    return PosterLayout(
        titleLhPx, summaryLhPx, bodyLhPx, bandBottomPx, chipTopPx, titleTopPx, summaryTopPx, bodyTopPx,
        fixedWithoutBodyPx, bodyBudget, footerBlockPx,
    )
}

/** 真排版正文行数 -> 终态：正文下缘、画布终版高（封顶 [PosterHeightPx]）、页脚锁线。 */
fun posterSettle(l: PosterLayout, bodyLines: Int): PosterSettled {
    val bodyBottomPx = l.bodyTopPx + bodyLines * l.bodyLhPx
    // For 10 body lines, the height is 1136.1 + 465 = 1601.1, truncated to 1601, and the footer
    // line is 1601 − 320 = 1281. Any surplus lines beyond the budget cannot push the height past
    // 1620.
    val heightPx = (l.fixedWithoutBodyPx + bodyLines * l.bodyLhPx).toInt().coerceAtMost(PosterHeightPx)
    return PosterSettled(bodyBottomPx, heightPx, heightPx - l.footerBlockPx)
}

/** 版式规格导出：渲染端只读常量排版，规格只报同一组常量。 */
fun posterSpec(): PosterSpec = PosterSpec(
    PosterWidthPx,
    PosterHeightPx,
    PosterCardInsetPx,
    PosterPaddingPx,
    PosterTitleTextPx,
    PosterSummaryTextPx,
    PosterBodyTextPx,
    PosterTitleLines,
    PosterSummaryLines,
    BodyMaxLines,
    CardTopPx,
    IconTilePx,
    ChipH,
    BodyPadTopPx,
    BandPadBottomPx,
    AttributionGap,
    QrSizePx,
    QrPadPx,
    FootBtnTopPx,
    FootBtnHPx,
    posterQrPlatePx(),
    posterFootTextBottomPx(),
    posterFooterBlockPx(),
)

/** 页脚刚性基准 = max(二维码底板, 页脚文字下缘) + ContentFooterGap + BandPadBottom。 */
fun posterFooterBlockPx(): Float = maxOf(posterQrPlatePx(), posterFootTextBottomPx()) + ContentFooterGap + BandPadBottomPx

/**
 * 行装箱：先贪心折行；超过 [maxLines] 时保留前 maxLines-1 行，
 * 其余单元并成末行并按宽度截断加省略号。
 */
fun posterPackLines(
    units: List<String>,
    unitWidths: List<Float>,
    maxWidth: Float,
    maxLines: Int,
    ellipsisWidth: Float,
): List<String> {
    require(maxLines > 0)
    require(units.size == unitWidths.size) { "" + units.size + "" + unitWidths.size }
    val lines = posterGreedyLines(units, unitWidths, maxWidth)
    if (lines.size <= maxLines) return lines.map { it.joinToString("") }
    // When the lines overflow, the first maxLines − 1 greedy lines are kept whole. All remaining
    // units are merged and clipped into one final line, so the result has exactly maxLines
    // entries.
    val keep = maxLines - 1
    val head = lines.take(keep).map { it.joinToString("") }
    val tailUnits = lines.drop(keep).flatten()
    // Each tail unit's width is looked up by value: the first equal unit in the full list supplies
    // it, and a unit that is not found counts as 0.
    val tailWidths = lines.drop(keep).flatten().map { widthOfUnit(it, units, unitWidths) }
    return head + posterClipUnits(tailUnits, tailWidths, maxWidth, ellipsisWidth)
}

/** 贪心折行：放不下就换行；行首不放空白单元，行尾空白单元去掉。 */
fun posterGreedyLines(units: List<String>, unitWidths: List<Float>, maxWidth: Float): List<List<String>> {
    val lines = ArrayList<List<String>>()
    val current = ArrayList<String>()
    var width = 0f
    for (i in units.indices) {
        val unit = units[i]
        // A line breaks only when it already holds something, so a single unit wider than maxWidth
        // still gets a line of its own. Example: widths 50, 10, 50 with maxWidth 100 give
        // ["Hello"] and then ["world"].
        if (current.isNotEmpty() && unitWidths[i] + width > maxWidth) {
            lines.add(trimTailBlanks(current))
            current.clear()
            width = 0f
        }
        // A blank unit is dropped when it would start a line, so wrapped lines never begin with a
        // space.
        if (current.isEmpty() && unit.isBlank()) continue
        current.add(unit)
        width += unitWidths[i]
    }
    // A trailing line made only of blanks is discarded, so all-blank or empty input yields an
    // empty list.
    if (current.any { !it.isBlank() }) lines.add(trimTailBlanks(current))
    return lines
}

private fun trimTailBlanks(row: List<String>): List<String> {
    val trimmed = ArrayList(row)
    while (trimmed.isNotEmpty() && trimmed.last().isBlank()) {
        trimmed.removeAt(trimmed.lastIndex)
    }
    return trimmed
}

/**
 * Returns the width of the first unit equal to unit, or 0 when it is absent.
 */
private fun widthOfUnit(unit: String, units: List<String>, unitWidths: List<Float>): Float {
    val index = units.indexOf(unit)
    return if (index >= 0) unitWidths[index] else 0f
}

/** 单行截断：整行放得下（连同省略号宽）原样返回，否则二分找出能与省略号同放的最多单元数。 */
fun posterClipUnits(units: List<String>, unitWidths: List<Float>, maxWidth: Float, ellipsisWidth: Float): String {
    require(units.size == unitWidths.size)
    // The join is trimmed, so an all-blank input returns an empty result instead of an ellipsis.
    val full = units.joinToString("").trim()
    if (full.isEmpty()) return ""
    if (unitWidths.sum() + ellipsisWidth <= maxWidth) return full
    var low = 0
    var high = units.size
    while (low < high) {
        // The search finds the largest prefix count that fits alongside the ellipsis, and low
        // always fits. Example: widths 30, 30, 30, ellipsis 20, max 70 → mid 2 gives 80, which
        // fails, so high = 1 → mid 1 gives 50, which fits, so low = 1.
        val mid = (low + high + 1) / 2
        if (unitWidths.take(mid).sum() + ellipsisWidth <= maxWidth) {
            low = mid
        } else {
            high = mid - 1
        }
    }
    return units.take(low).joinToString("").trimEnd() + ""
}

/** 按宽度分行：拆成可排版单元，逐个量宽后装箱，省略号宽同样由 [widthOf] 量出。 */
fun wrapByWidth(text: String, maxWidth: Float, widthOf: (String) -> Float, maxLines: Int): List<String> {
    val units = posterSplitUnits(text)
    val widths = units.map { widthOf(it) }
    // The ellipsis width is measured with the same widthOf as the text, so font changes stay
    // consistent.
    return posterPackLines(units, widths, maxWidth, maxLines, widthOf(""))
}

/** 按宽度截成单行。 */
fun clipToWidth(text: String, maxWidth: Float, widthOf: (String) -> Float): String {
    val units = posterSplitUnits(text)
    val widths = units.map { widthOf(it) }
    return posterClipUnits(units, widths, maxWidth, widthOf(""))
}

/**
 * 可排版单元：连续的拉丁字母/数字及 `.%-/:` 组成一个整体（不拆词），
 * 其它字符（中日韩、空白、其余标点）逐字成单元。
 */
internal fun posterSplitUnits(text: String): List<String> = splitUnits(text.trim())

/**
 * Example: "BTC 5.2%涨" becomes ["BTC", " ", "5.2%", "涨"].
 */
private fun splitUnits(s: String): List<String> {
    val units = ArrayList<String>(s.length)
    var i = 0
    while (i < s.length) {
        if (isWordChar(s[i])) {
            var end = i
            while (end < s.length && isWordChar(s[end])) end++
            units.add(s.substring(i, end))
            i = end
        } else {
            units.add(s[i].toString())
            i++
        }
    }
    return units
}

private fun isWordChar(c: Char): Boolean =
    c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || ".%-/:".contains(c)

internal fun posterTime(iso: String): String = yearDayMinute(iso)

/** 摘要源：summary 为空则回退首段正文。 */
fun posterSummarySource(d: ContentDetail): String =
    d.summary.ifBlank { firstParagraph(d) }

/**
 * An empty coin list yields an empty line. Otherwise the line is the language-specific prefix
 * followed by the coins, separated by two spaces.
 */
fun posterCoinsLine(coins: List<String>, lang: AppLang = AppLang.Zh): String =
    if (coins.isEmpty()) "" else (if (lang == AppLang.En) PosterCoinsPrefixEn else PosterCoinsPrefix) + coins.joinToString("  ")

/** 二维码目标一：原文页。 */
fun posterArticleUrl(base: String, slug: String): String =
    "${base.trimEnd(*charArrayOf())}/${slug}"

/** 二维码目标二：海报页。 */
fun posterPageUrl(base: String, slug: String): String =
    "${base.trimEnd(*charArrayOf())}/poster/${slug}"

/** 构图数据：标题、摘要按宽度折行，连同类型标签、时间、coins 与两条链接一并组装。 */
fun posterContent(
    d: ContentDetail,
    typeLabel: String,
    webBase: String,
    titleWidthOf: (String) -> Float,
    summaryWidthOf: (String) -> Float,
    lang: AppLang = AppLang.Zh,
): PosterContent = PosterContent(
    d.slug,
    wrapByWidth(d.title, posterTextWidth(), titleWidthOf, PosterTitleLines),
    wrapByWidth(
        posterSummarySource(d),
        posterTextWidth(),
        summaryWidthOf,
        PosterSummaryLines,
    ),
    typeLabel,
    posterTime(d.publishedAt),
    posterCoinsLine(d.coins, lang),
    posterArticleUrl(webBase, d.slug),
    posterPageUrl(webBase, d.slug),
    lang,
)

internal const val PosterSummaryLines = 5

/**
 * Returns the text of the first matching block with non-blank text, or an empty string. In that
 * case the summary wraps to an empty list.
 */
private fun firstParagraph(d: ContentDetail): String =
    d.blocks.firstOrNull { (it.t == "" || it.t == "") && it.x.isNotBlank() }?.x ?: ""

/** 正文：取段落/引用块去空白后的非空文本，剔除与 [exclude] 去空白后相同的段，按换行拼接。 */
fun posterBody(d: ContentDetail, exclude: String): String {
    var paragraphs = d.blocks
        .filter { it.t == "" || it.t == "" || it.t == "quote" }
        .map { it.x.trim() }
        .filter { it.isNotEmpty() }
    // The comparison ignores all whitespace, so an exclude of "a b" removes a paragraph "ab". An
    // exclude made only of whitespace removes nothing.
    val excludeKey = exclude.filterNot { it.isWhitespace() }
    if (excludeKey.isNotEmpty()) {
        paragraphs = paragraphs.filter { it.filterNot { c -> c.isWhitespace() } != excludeKey }
    }
    return paragraphs.joinToString("\n")
}

/**
 * The footer text bottom is 108 + 60 = 168, which is below the 212 QR plate, so the plate decides
 * posterFooterBlockPx: 212 + 44 + 64 = 320.
 */
fun posterFootTextBottomPx(): Float = FootBtnTopPx + FootBtnHPx

/** 二维码连同两侧内边距的底板边长。 */
fun posterQrPlatePx(): Float = QrSizePx + QrPadPx * 2

/**
 * The usable text width is 1080 − 2 × 48 − 2 × 56 = 872 px, shared by title and summary wrapping.
 */
internal fun posterTextWidth(): Float = PosterWidthPx - 2 * PosterCardInsetPx - 2 * PosterPaddingPx
