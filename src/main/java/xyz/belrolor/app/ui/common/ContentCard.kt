/*
 * Renders the feed's list rows: flash-news rows with an optional timeline rail, article rows in a
 * standard or larger lead layout, a layered cover thumbnail, a bookmark icon toggle and the dashed
 * rail line. Each row is a clickable Column that starts with a hairline divider unless it is
 * marked first, so stacked rows show one divider between neighbours and none above the top row.
 * The rail's dot is drawn per row by ContentCard, while the continuous dashed line comes from
 * Modifier.flashTimelineRail on an enclosing element at the shared FlashRailX. Read state only
 * changes colours and adds a read label; the rows keep no state of their own.
 */
package xyz.belrolor.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import xyz.belrolor.app.data.ContentItem
import xyz.belrolor.app.ui.detail.proxyImageUrl
import xyz.belrolor.app.ui.theme.Spacing
import xyz.belrolor.app.ui.theme.accentInk
import xyz.belrolor.app.ui.theme.articleTitle
import xyz.belrolor.app.ui.theme.dividerColor
import xyz.belrolor.app.ui.theme.flashRailDotInk
import xyz.belrolor.app.ui.theme.flashRowTitle

/**
 * Lead thumbnails are larger than the standard ThumbWidth by ThumbHeight ones, and ArticleCard
 * uses them only when lead is true.
 */
private val LeadThumbWidth = 92.dp
private val LeadThumbHeight = 70.dp
val ThumbWidth = 80.dp
val ThumbHeight = 60.dp
val ArticleCoverCorner = 8.dp
/**
 * Shared by both row types so flash and article dividers match.
 */
val dividerThickness = 0.5.dp
/**
 * Full clickable square of BookmarkToggle; the glyph is inset by BookmarkGlyphPad on each side, so
 * it draws at 30 - 2*4 = 22dp.
 */
private val BookmarkTouch = 30.dp
private val BookmarkGlyphPad = 4.dp
val FlashRailWidth = 16.dp
val FlashRailTextGap = Spacing.sm
/**
 * The row's rail column is FlashRailWidth wide and centres its dot, so the dot's centre is 8dp
 * into the row; the dashed line at this x lines up with it only when the row starts
 * Spacing.pageSide from the left edge of the element carrying flashTimelineRail.
 */
val FlashRailX = Spacing.pageSide + FlashRailWidth / 2 // 轨道列的中心线
/**
 * The dot is 7dp and sits 4dp below the top of the text column.
 */
private val FlashRailDotSize = 7.dp
private val FlashRailDotTop = 4.dp
/**
 * Dash on-length and gap fed to dashPathEffect, so the pattern repeats every 8dp.
 */
private val FlashRailDash = 3.dp
private val FlashRailGap = 5.dp
private val FlashRailThickness = 1.5.dp

/** 快讯行：时间、标题与话题标签；rail 时左侧带时间轴圆点。 */
@Composable
fun ContentCard(
    item: ContentItem,
    tagLabel: (String) -> String,
    onOpenTag: (String) -> Unit,
    tagClickable: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    rail: Boolean,
    read: Boolean = false,
    // 首条卡片无上方分隔线（列表顶部不出现多余分隔）。
    first: Boolean = false,
    accent: Boolean = false
) {
    val titleStyle = flashRowTitle
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
    ) {
        // Skipping the divider on the first row avoids a stray line at the top of the list.
        if (!first) {
            HorizontalDivider(
                thickness = dividerThickness,
                color = dividerColor()
            )
        }
        // 上下留白 rowV,无整行底色。
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = Spacing.rowV)
        ) {
            Row(modifier = Modifier.fillMaxWidth()) {
                // With rail off, the text column starts at the row's left edge and no dot or gap
                // is reserved.
                if (rail) {
                    Box(
                        modifier = Modifier.width(FlashRailWidth),
                        contentAlignment = Alignment.TopCenter
                    ) {
                        // 实心圆点;贯穿虚线由 flashTimelineRail 画。
                        Box(
                            modifier = Modifier
                                .padding(top = FlashRailDotTop)
                                .size(FlashRailDotSize)
                                .background(flashRailDotInk(), CircleShape)
                        )
                    }
                    Spacer(Modifier.width(FlashRailTextGap))
                }
                // weight(1f) gives the text column all width left after the rail column and gap.
                Column(modifier = Modifier.weight(1f)) {
                    // Publish time is formatted by railTime and kept to a single line.
                    Text(
                        text = railTime(item.publishedAt),
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1
                    )
                    Spacer(Modifier.height(Spacing.xs))
                    // Title colour comes from rowTitleColor, where read wins over accent.
                    Text(
                        text = item.title,
                        style = titleStyle,
                        color = rowTitleColor(MaterialTheme.colorScheme, accent = accent, read = read),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                    Spacer(Modifier.height(Spacing.xs))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Each tag supplies a display label and a token; only the token goes to
                        // onOpenTag, and tags are clickable only when tagClickable is true.
                        tagWords(item.tags, item.eventType, tagLabel).forEach { tag ->
                            Text(
                                text = hashtagText(tag.label),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1,
                                modifier = if (tagClickable) Modifier.clickable { onOpenTag(tag.token) } else Modifier
                            )
                        }
                        // The read label follows the tags in the same spaced row.
                        if (read) {
                            Text(
                                text = "已读",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.outline,
                                maxLines = 1
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * 快讯标题色：已读退为 onSurfaceVariant；未读的 accent 用 accentInk；其余用正文色。
 */
fun rowTitleColor(scheme: ColorScheme, accent: Boolean, read: Boolean = false): Color =
    when {
        // The branch order decides precedence: a row that is both read and accent gets
        // onSurfaceVariant, and accentInk is computed from the background only for unread accent
        // rows.
        read -> scheme.onSurfaceVariant
        accent -> accentInk(scheme.background)
        else -> scheme.onSurface
    }

/** 文章行：标题与元信息居左、封面居右；lead 版式用大缩略图并可显示摘要。 */
@Composable
fun ArticleCard(
    item: ContentItem,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    read: Boolean = false,
    first: Boolean = false,
    lead: Boolean = false,
    // 来源图标；null 时不显示。
    glyph: FeedGlyph? = null,
    // 是否显示右侧封面。
    cover: Boolean = true,
    // lead 版式下是否显示摘要。
    showSummary: Boolean = true,
    // 元信息行末尾的附加控件（如书签）。
    trailing: (@Composable () -> Unit)? = null
) {
    val titleStyle = articleTitle
    // Unlike rowTitleColor, article titles have no accent case; read alone decides the colour.
    val titleColor = if (read) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
    ) {
        if (!first) {
            HorizontalDivider(
                thickness = dividerThickness,
                color = dividerColor()
            )
        }
        // The two branches differ in vertical padding (md vs rowV), the optional summary and the
        // thumbnail size; the title, glyph, meta and trailing wiring is otherwise the same.
        if (lead) {
            // 首条:标题两行 + 摘要两行;右侧大缩略图。
            Row(modifier = Modifier.padding(vertical = Spacing.md)) {
                Column(modifier = Modifier.weight(1f)) {
                    Row {
                        if (glyph != null) {
                            FeedGlyphIcon(
                                glyph,
                                Modifier.padding(top = FeedGlyphTop)
                            )
                            Spacer(Modifier.width(Spacing.sm))
                        }
                        // weight(1f) lets the glyph keep its natural width while the title wraps
                        // or ellipsizes in the rest.
                        Text(
                            text = item.title,
                            style = titleStyle,
                            color = titleColor,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                            modifier = Modifier.weight(1f)
                        )
                    }
                    // The summary appears only when enabled and not blank, so a whitespace-only
                    // summary leaves no empty gap.
                    if (showSummary && item.summary.isNotBlank()) {
                        Spacer(Modifier.height(Spacing.xs))
                        Text(
                            text = item.summary,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2
                        )
                    }
                    Spacer(Modifier.height(Spacing.xs))
                    // Meta takes the leftover width, which pushes the trailing control, such as
                    // the bookmark, to the row's end.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        ArticleMeta(item, read, Modifier.weight(1f))
                        trailing?.invoke()
                    }
                }
                // Without a cover the text column spans the full width, since the spacer is
                // skipped too.
                if (cover) {
                    Spacer(Modifier.width(Spacing.md))
                    ArticleCover(
                        item = item,
                        modifier = Modifier
                            .width(LeadThumbWidth)
                            .height(LeadThumbHeight)
                            .clip(RoundedCornerShape(ArticleCoverCorner))
                    )
                }
            }
        } else Row(modifier = Modifier.padding(vertical = Spacing.rowV)) {
            Column(modifier = Modifier.weight(1f)) {
                Row {
                    if (glyph != null) {
                        FeedGlyphIcon(
                            glyph,
                            Modifier.padding(top = FeedGlyphTop)
                        )
                        Spacer(Modifier.width(Spacing.sm))
                    }
                    Text(
                        text = item.title,
                        style = titleStyle,
                        color = titleColor,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        modifier = Modifier.weight(1f)
                    )
                }
                Spacer(Modifier.height(Spacing.xs))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ArticleMeta(item, read, Modifier.weight(1f))
                    trailing?.invoke()
                }
            }
            // Same cover stack as the lead branch but at the standard 80x60dp size.
            if (cover) {
                Spacer(Modifier.width(Spacing.md))
                ArticleCover(
                    item = item,
                    modifier = Modifier
                        .width(ThumbWidth)
                        .height(ThumbHeight)
                        .clip(RoundedCornerShape(ArticleCoverCorner))
                )
            }
        }
    }
}

/** 文章缩略图：EventThumb 打底，叠加封面代理图与原图。 */
@Composable
fun ArticleCover(item: ContentItem, modifier: Modifier = Modifier) {
    // Maps the item's imageUrl to the top layer and coverUrl to the proxied layer beneath it.
    ArticleCover(item.imageUrl, item.coverUrl, item.eventType, modifier)
}

/** 只有封面地址时，原图一侧留空。 */
@Composable
fun ArticleCover(raw: String, eventType: String, modifier: Modifier = Modifier) {
    // Passing an empty lead makes the three-argument overload skip the top image, so only the
    // proxied cover and the EventThumb base can show.
    ArticleCover("", raw, eventType, modifier)
}

/**
 * Stacks up to three layers in one clipped Box, with later children drawn above earlier ones: the
 * EventThumb base, then the proxied cover, then the lead URL unproxied.
 */
@Composable
fun ArticleCover(lead: String, cover: String, eventType: String, modifier: Modifier = Modifier) {
    // 原图盖在封面代理图之上;两者都为空时只剩 EventThumb 底。
    val leadUrl = lead.trim()
    // Trimming makes whitespace-only URLs count as empty, so no image request is made for them.
    val coverUrl = cover.trim()
    // The Box clips itself, so callers that already clip, as ArticleCard does, clip twice with the
    // same corner radius.
    Box(
        modifier = modifier.clip(RoundedCornerShape(ArticleCoverCorner)),
        contentAlignment = Alignment.TopStart
    ) {
        // EventThumb 打底,图片加载成功后盖住它。
        EventThumb(eventType, Modifier.matchParentSize())
        // 代理图在下、原图在最上。
        if (coverUrl.isNotEmpty()) {
            // The cover URL is passed through proxyImageUrl before loading, and matchParentSize
            // keeps it the same size as the base.
            AsyncImage(
                model = proxyImageUrl(coverUrl),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.matchParentSize()
            )
        }
        // Added last so it draws above the cover; when both URLs load, the lead image hides the
        // cover.
        if (leadUrl.isNotEmpty()) {
            AsyncImage(
                model = leadUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.matchParentSize()
            )
        }
    }
}

/**
 * 文章元信息行：日期 · 币种(最多两个) · 已读。
 */
@Composable
private fun ArticleMeta(item: ContentItem, read: Boolean, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Date is formatted by formatDate, unlike the flash row, which uses railTime.
        Text(
            text = formatDate(item.publishedAt),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.outline,
            maxLines = 1
        )
        // Only the first two coins show, for example ["BTC", "ETH", "SOL"] becomes "BTC / ETH"; an
        // empty list adds no text and no extra spacing.
        if (item.coins.isNotEmpty()) {
            Text(
                text = item.coins.take(2).joinToString(" / "),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.outline,
                maxLines = 1
            )
        }
        if (read) {
            Text(
                text = "已读",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.outline,
                maxLines = 1
            )
        }
    }
}

/**
 * 收藏开关：填充=已收藏。状态由调用方传入，本身无状态。
 */
@Composable
fun BookmarkToggle(bookmarked: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Modifier order matters: size then clickable makes the whole 30dp square tappable, and
    // padding applied after that only shrinks where the glyph is drawn.
    Icon(
        imageVector = if (bookmarked) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder,
        contentDescription = if (bookmarked) "取消收藏" else "收藏",
        tint = if (bookmarked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = modifier
            .size(BookmarkTouch)
            .clickable { onClick() }
            .padding(BookmarkGlyphPad)
    )
}

/**
 * 快讯时间轴虚线：在 FlashRailX 处从 [top] 画到 (高度 - [bottom]) 与 [endPx] 中较小的位置；
 * [endPx] 为 Float.MAX_VALUE 时不额外截断。终点不低于起点时不画。
 */
fun Modifier.flashTimelineRail(color: Color, top: Dp, bottom: Dp, endPx: Float): Modifier = drawBehind {
    // Dp values are converted with the draw scope's density, so the line tracks the same x as the
    // rows' dots.
    val x = FlashRailX.toPx()
    val lineTop = top.toPx()
    // Example with height 100px and bottom 10px: endPx MAX_VALUE gives min(90, 100) = 90, endPx 50
    // gives 50, and endPx 120 still stops at 90.
    val lineBottom = minOf(
        size.height - bottom.toPx(),
        if (endPx == Float.MAX_VALUE) size.height else endPx
    )
    // Covers short or fully truncated rails, for example top 60px with lineBottom 50px draws
    // nothing.
    if (lineBottom <= lineTop) return@drawBehind
    // The dash pattern restarts at lineTop, so dashes start at the top of the line.
    drawLine(
        color = color,
        start = Offset(x, lineTop),
        end = Offset(x, lineBottom),
        strokeWidth = FlashRailThickness.toPx(),
        pathEffect = PathEffect.dashPathEffect(
            floatArrayOf(FlashRailDash.toPx(), FlashRailGap.toPx())
        )
    )
}
