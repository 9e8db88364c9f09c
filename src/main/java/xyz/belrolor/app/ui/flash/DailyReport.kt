/*
 * Renders a rounded daily-report panel in Compose: a header row for the first report, an expanded
 * summary of that report's body, then one compact row for each remaining report. The panel
 * background layers a diagonal linear wash from dailyPanelBrush and radial glows from dailyAurora.
 * Both pick a light or dark set of stops from whether the theme background isLightSurface.
 * DailySummary splits the first report's body with dailyTakeLines, builds styled text from each
 * paragraph's runs with dailyPlainRuns, and puts a dot before each paragraph whose top offset
 * follows font scale. All taps go to the caller's onOpen or onOpenAll, and the only state kept is
 * the remembered paragraph split.
 */
package xyz.belrolor.app.ui.flash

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import xyz.belrolor.app.R
import xyz.belrolor.app.data.DailyReport
import xyz.belrolor.app.i18n.pick
import xyz.belrolor.app.ui.common.dividerThickness
import xyz.belrolor.app.ui.daily.DailyRun
import xyz.belrolor.app.ui.theme.Spacing
import xyz.belrolor.app.ui.theme.actionInk
import xyz.belrolor.app.ui.theme.bluePrimaryLight
import xyz.belrolor.app.ui.theme.dailyDotWashLight
import xyz.belrolor.app.ui.theme.dailyEmphasis
import xyz.belrolor.app.ui.theme.dailyInkContentDark
import xyz.belrolor.app.ui.theme.dailyInkContentLight
import xyz.belrolor.app.ui.theme.dailyModuleLine
import xyz.belrolor.app.ui.theme.dailyModuleTitle
import xyz.belrolor.app.ui.theme.dailyNeutralGrey
import xyz.belrolor.app.ui.theme.dailyWashBaseLight
import xyz.belrolor.app.ui.theme.dividerColor
import xyz.belrolor.app.ui.theme.glowFlash
import xyz.belrolor.app.ui.theme.glowNews
import xyz.belrolor.app.ui.theme.glowSettings
import xyz.belrolor.app.ui.theme.isLightSurface
import xyz.belrolor.app.ui.theme.metaGlyphsWidth

/**
 * Corner radius shared by the panel's clip shape and its background shape, so the wash, the glows
 * and the content are all cut to the same rounded outline.
 */
val DailyPanelRadius: Dp = 8.dp

private val DailyPanelShape = RoundedCornerShape(DailyPanelRadius)

val DailyPanelGapExtra: Dp = 2.4.dp

// 面板渐变色标:浅色背景
val DailyWashLight = listOf(
    DailyWashStop(0f, dailyWashBaseLight, 0.55f),
    DailyWashStop(0.52f, dailyWashBaseLight, 0.42f),
    DailyWashStop(1f, dailyWashBaseLight, 0.32f)
)

// 面板渐变色标:深色背景
val DailyWashDark = listOf(
    DailyWashStop(0f, dailyNeutralGrey, 0.12f),
    DailyWashStop(0.52f, dailyNeutralGrey, 0.09f),
    DailyWashStop(1f, dailyNeutralGrey, 0.07f)
)

/**
 * 每日快报模块:顶部标题行,首卷摘要展开,其下列出其余各卷。
 *
 * [onOpen] 打开某一卷;[onOpenAll] 查看全部;[items] 为空不显示。
 */
@Composable
fun DailyReportModule(
    items: List<DailyReport>,
    onOpen: (DailyReport) -> Unit,
    onOpenAll: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // With an empty list nothing is emitted, and this early return is what lets items.first()
    // below always find an element.
    if (items.isEmpty()) return
    val colors = MaterialTheme.colorScheme
    Column(
        modifier = modifier
            .fillMaxWidth()
            // 圆角裁切 + 渐变底 + 微极光
            .clip(DailyPanelShape)
            .background(brush = dailyPanelBrush(), shape = DailyPanelShape)
            .dailyAurora()
            .padding(horizontal = Spacing.md, vertical = Spacing.xs),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        // 顶部标题行:点击打开首卷
        val today = items.first()
        // Tapping anywhere in the header opens the first report. The "view all" label inside the
        // row has its own clickable, so taps on that label call onOpenAll instead.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onOpen(today) }
                .padding(top = Spacing.sm, bottom = Spacing.sm),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_daily_report),
                contentDescription = null,
                modifier = Modifier.size(DailyMarkSize),
                tint = colors.primary
            )
            Spacer(Modifier.width(Spacing.sm))
            Text(
                text = pick("哈希日报", "BELROLOR Daily"),
                color = actionInk(),
                style = dailyModuleTitle
            )
            Spacer(Modifier.width(Spacing.sm))
            Text(
                text = dailyDayLabel(today.day),
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium
            )
            // 早/晚时段标签,其他时段不显示
            val slotTag = when (today.slot) {
                "am" -> pick("早", "AM")
                "pm" -> pick("晚", "PM")
                else -> ""
            }
            // Only the "am" and "pm" slots produce a tag; for any other slot both the spacer and
            // the label are skipped, so no extra gap is left.
            if (slotTag.isNotEmpty()) {
                Spacer(Modifier.width(Spacing.sm))
                Text(
                    text = slotTag,
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium
                )
            }
            // The weighted spacer takes all leftover width, which pushes the "view all" label to
            // the trailing edge.
            Spacer(Modifier.weight(1f))
            // 查看全部入口
            Text(
                text = pick("查看全部 ›", "View all ›"),
                modifier = Modifier
                    .clip(RoundedCornerShape(Spacing.sm))
                    .clickable { onOpenAll() }
                    .padding(horizontal = Spacing.xs, vertical = Spacing.sm),
                color = actionInk(),
                style = MaterialTheme.typography.labelMedium
            )
        }
        // 首卷摘要展开
        DailySummary(today, onClick = { onOpen(today) })
        // 其余各卷:日期 + 标题(最多两行)
        items.drop(1).forEach { report ->
            HorizontalDivider(thickness = dividerThickness, color = dividerColor())
            // Reports after the first are shown in list order, each with a divider above it and a
            // row that opens that report.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onOpen(report) }
                    .padding(vertical = Spacing.rowV),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The day label gets the fixed dailyDayWidth, so every title starts at the same x
                // offset whatever the label's length.
                Text(
                    text = dailyDayLabel(report.day),
                    modifier = Modifier.width(dailyDayWidth),
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1
                )
                Spacer(Modifier.width(Spacing.sm))
                Text(
                    text = report.title,
                    modifier = Modifier.weight(1f),
                    color = colors.onSurfaceVariant, style = dailyModuleLine,
                    maxLines = 2, overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * 首卷摘要:正文前三行,每行前加小圆点,点击打开该卷。
 */
@Composable
private fun DailySummary(report: DailyReport, onClick: () -> Unit) {
    // The body is split only when report.body changes; recompositions with the same body reuse the
    // stored paragraph list.
    val paras = remember(report.body) { dailyTakeLines(report.body, DailyTakeRows) }
    val panelBg = MaterialTheme.colorScheme.background
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        // Each paragraph becomes its own clickable row, and every row opens the same report
        // through onClick.
        paras.forEach { runs ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onClick)
                    .padding(vertical = Spacing.sm),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // 小圆点:顶部偏移随字体缩放,与首行对齐
                val density = LocalDensity.current
                // Width and height are both DailyDotSize and the corner radius is half of it, so
                // the box draws as a circle: 6dp across with a 3dp radius.
                val dot = DailyDotSize
                // The top padding comes from dailyDotTop with the current fontScale, so the dot
                // moves down as the text grows and stays beside the first line.
                Box(
                    modifier = Modifier
                        .padding(top = dailyDotTop(density.fontScale))
                        .width(dot)
                        .height(dot)
                        .background(dailyDotPale(panelBg), RoundedCornerShape(dot / 2))
                )
                Spacer(Modifier.width(Spacing.sm))
                Text(
                    text = dailyPlainRuns(runs),
                    modifier = Modifier.weight(1f),
                    color = dailyContentInk(), style = dailyModuleLine,
                    maxLines = 2, overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/** 把 DailyRun 拼成文本,粗体段套用 dailyEmphasis。 */
private fun dailyPlainRuns(runs: List<DailyRun>): AnnotatedString =
    buildAnnotatedString {
        // Runs are appended in order; bold runs are wrapped in the dailyEmphasis span and the rest
        // are appended plain, so the text reads as one continuous string.
        runs.forEach { run ->
            if (run.bold) {
                withStyle(dailyEmphasis) { append(run.text) }
            } else append(run.text)
        }
    }

/**
 * 面板渐变:背景色按各色标向 hue 混合,浅色/深色背景各用一组色标。
 */
@Composable
fun dailyPanelBrush(): Brush {
    val bg = MaterialTheme.colorScheme.background
    // Both stop sets blend toward one hue at positions 0, 0.52 and 1. The dark set uses much
    // smaller fractions (0.12 down to 0.07 rather than 0.55 down to 0.32), so a dark background
    // changes less.
    val stops = if (bg.isLightSurface()) DailyWashLight else DailyWashDark
    // Each stop lerps the background toward its hue by its alpha. For example, 0.55 on the light
    // set puts the first colour 55% of the way to dailyWashBaseLight. An end of Offset.Infinite
    // runs the gradient from the top-left to the bottom-right corner of the drawn area.
    return Brush.linearGradient(
        *stops.map { it.pos to lerp(bg, it.hue, it.alpha) }.toTypedArray(),
        start = Offset.Zero, end = Offset.Infinite
    )
}

/**
 * 面板微极光团:[hue] 颜色,[peakAlpha] 中心透明度,[centerFx]/[centerFy] 中心在面板宽/高上的相对位置,
 * [radiusOfHeight] 半径(相对面板高度),[falloff] 渐变位置 → 透明度系数。
 */
data class DailyGlow(
  val hue: Color,
  val peakAlpha: Float,
  val centerFx: Float,
  val centerFy: Float,
  val radiusOfHeight: Float,
  val falloff: List<Pair<Float, Float>>
)

/**
 * Each pair maps a gradient position to an alpha factor equal to (1 − position)². At 0.25 that
 * gives 0.75² = 0.5625, so a glow fades quickly from its centre and reaches zero at its radius.
 */
val DailyGlowFalloff = listOf(
  0.00f to 1.00f, 0.25f to 0.5625f, 0.50f to 0.25f,
  0.75f to 0.0625f, 1.00f to 0.00f
)

/**
 * Three glows are placed across the panel: near the bottom-left, the middle, and the top-right.
 * Each has a radius of 0.95 of the panel height.
 */
val DailyGlowLight = listOf(
    DailyGlow(glowFlash, 0.065f, 0.06f, 0.78f, 0.95f, DailyGlowFalloff),
    DailyGlow(glowNews, 0.065f, 0.58f, 0.42f, 0.95f, DailyGlowFalloff),
    DailyGlow(glowSettings, 0.050f, 0.96f, 0.06f, 0.95f, DailyGlowFalloff)
)

/**
 * Positions and radii match the light set; only peakAlpha is lower. For example, 0.0275 against
 * 0.065 keeps the glows fainter on dark backgrounds.
 */
val DailyGlowDark = listOf(
    DailyGlow(glowFlash, 0.0275f, 0.06f, 0.78f, 0.95f, DailyGlowFalloff),
    DailyGlow(glowNews, 0.0275f, 0.58f, 0.42f, 0.95f, DailyGlowFalloff),
    DailyGlow(glowSettings, 0.022f, 0.96f, 0.06f, 0.95f, DailyGlowFalloff)
)

private val DailyMarkSize = 20.dp

/** 在内容之后绘制各微极光团的径向渐变,浅色/深色背景各用一组。 */
@Composable
fun Modifier.dailyAurora(): Modifier {
    val surface = MaterialTheme.colorScheme.background
    val glows = if (surface.isLightSurface()) DailyGlowLight else DailyGlowDark
    // In the panel's modifier chain this comes after clip and background, so the glows are painted
    // over the gradient wash, under the column's children, and inside the rounded clip.
    return drawBehind {
        // Each glow fills the whole rect with its own radial gradient. On a panel 120dp high, the
        // news glow centres at 0.58 of the width and 50.4dp down, with a 114dp radius. At position
        // 0.25 its alpha is 0.065 × 0.5625 ≈ 0.037.
        glows.forEach { glow ->
            drawRect(
                Brush.radialGradient(
                    colorStops = glow.falloff
                        .map { it.first to glow.hue.copy(alpha = glow.peakAlpha * it.second) }
                        .toTypedArray(),
                    center = Offset(size.width * glow.centerFx, size.height * glow.centerFy),
                    radius = size.height * glow.radiusOfHeight
                )
            )
        }
    }
}

/** 摘要正文颜色,按背景明暗选择。 */
@Composable
fun dailyContentInk(): Color =
    if (MaterialTheme.colorScheme.background.isLightSurface()) dailyInkContentLight else dailyInkContentDark

/** 小圆点颜色,按背景明暗选择。 */
fun dailyDotPale(bg: Color): Color =
    if (bg.isLightSurface()) dailyDotWashLight else bluePrimaryLight

/**
 * Used by the summary dot box and as an input to dailyDotTop, so changing it resizes the dot and
 * moves its offset together.
 */
val DailyDotSize: Dp = 6.dp

/**
 * Passes dailyDotTopDp the raw values of the line-height of dailyModuleLine, the dot size in dp,
 * and the font scale, then wraps the returned number as Dp.
 */
fun dailyDotTop(scale: Float): Dp = dailyDotTopDp(dailyModuleLine.lineHeight.value, DailyDotSize.value, scale).dp

// 日期列宽
private val dailyDayWidth @Composable get() = metaGlyphsWidth()
