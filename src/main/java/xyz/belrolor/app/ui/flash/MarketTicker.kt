/*
 * Renders a one-line market ticker: a fixed label on the left and, beside it, a row of metric
 * copies that an Animatable shifts left without end. The first copy's measured width and the gap
 * go into tickerLoopPx for the loop length, and tickerLoopDurationMs turns that length and the
 * speed into a duration; both are keys of the LaunchedEffect, so a new width or metric list
 * restarts the scroll from zero. tickerScrolls decides from the system animator duration scale
 * whether anything moves; when it does not, only one copy is drawn. TickerCopy lays out the
 * metrics and tickerChangeInk colours each change by its sign.
 */
package xyz.belrolor.app.ui.flash

import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import xyz.belrolor.app.data.MarketMetric
import xyz.belrolor.app.i18n.pick
import xyz.belrolor.app.ui.theme.Spacing
import xyz.belrolor.app.ui.theme.TickerUpDark
import xyz.belrolor.app.ui.theme.TickerUpLight
import xyz.belrolor.app.ui.theme.isLightSurface
import xyz.belrolor.app.ui.theme.majorDark
import xyz.belrolor.app.ui.theme.majorLight

// 两份拷贝之间的间隔与走马灯速度（每秒移动的 dp）。
private val TickerGap = 32.dp
/**
 * Both constants are converted to pixels with the current density before they are used.
 */
private val TickerSpeed = 36.dp

/**
 * 行情走马灯（/v1/metrics）：左侧「行业温度」，右侧各指标首尾相接循环滚动；
 * 系统关闭动画（动画时长缩放为 0）时静止。没有指标时不显示。
 */
@Composable
fun MarketTicker(metrics: List<MarketMetric>, modifier: Modifier = Modifier) {
    // Returning before any state is remembered means an empty list draws nothing at all, not even
    // the label.
    if (metrics.isEmpty()) return
    val context = LocalContext.current
    // The scale is read once per context, so a later change of the system setting is not seen
    // until the context changes.
    val scrolls = remember(context) {
        tickerScrolls(Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f))
    }
    val density = LocalDensity.current
    // Starts at 0 and is set by onSizeChanged on the first copy; that write recomposes, recomputes
    // loopPx and relaunches the effect.
    var copyWidth by remember { mutableIntStateOf(0) }
    val loopPx = tickerLoopPx(copyWidth.toFloat(), with(density) { TickerGap.toPx() })
    val durationMs = tickerLoopDurationMs(loopPx, with(density) { TickerSpeed.toPx() })
    // Remembered so the offset survives recomposition; only the effect below resets it.
    val shift = remember { Animatable(0f) }
    LaunchedEffect(metrics, loopPx, durationMs, scrolls) {
        // Snapping to 0 first makes every restart (new metrics, width or motion setting) begin
        // unshifted, and a ticker that does not scroll rests there.
        shift.snapTo(0f)
        // Nothing moves before the first copy is measured, or with motion turned off.
        if (!scrolls || copyWidth == 0 || durationMs <= 0) return@LaunchedEffect
        // RepeatMode.Restart jumps back to 0 after each pass, and LinearEasing keeps the speed
        // constant within a pass.
        shift.animateTo(-loopPx, infiniteRepeatable(tween(durationMs, easing = LinearEasing), RepeatMode.Restart))
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.pageSide, vertical = Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Sits outside the clipped box, so the label stays put while the metrics scroll.
        Text(
            pick(MarketTickerLabel, "Market pulse"),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.primary,
            maxLines = 1,
        )
        Spacer(Modifier.width(Spacing.sm))
        // weight(1f) gives the scrolling strip whatever width the label leaves, and clipToBounds
        // hides the parts of the copies that extend past it.
        Box(modifier = Modifier.weight(1f).clipToBounds()) {
            // Unbounded wrapContentWidth lets this row be wider than its box so both copies lay
            // out at full width; the lambda form of offset reads shift.value during placement, so
            // each frame moves the row without recomposing it.
            Row(
                modifier = Modifier
                    .wrapContentWidth(Alignment.Start, unbounded = true)
                    .offset { IntOffset(shift.value.roundToInt(), 0) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only the first copy reports its width, which is the size of one loop.
                TickerCopy(metrics, Modifier.onSizeChanged { copyWidth = it.width })
                // The second copy re-enters from the right as the first leaves, so the loop has no
                // visible jump.
                if (scrolls) {
                    Spacer(Modifier.width(TickerGap))
                    TickerCopy(metrics)
                }
            }
        }
    }
}

/**
 * Lays out every metric as label, value and an optional change, spaced by the large step; light
 * chooses the change colours for the current background.
 */
@Composable
private fun TickerCopy(metrics: List<MarketMetric>, modifier: Modifier = Modifier) {
    val light = MaterialTheme.colorScheme.background.isLightSurface()
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(Spacing.lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        metrics.forEach { m ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(m.label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                Text(m.display, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurface, maxLines = 1)
                // An empty change text leaves out the third text, so such a metric shows only its
                // label and value.
                if (m.changeDisplay.isNotEmpty()) {
                    Text(m.changeDisplay, style = MaterialTheme.typography.labelSmall, color = tickerChangeInk(m.change, light), maxLines = 1)
                }
            }
        }
    }
}

/** 涨为绿、跌为红，无涨跌值时用次要文字色。 */
@Composable
private fun tickerChangeInk(change: Double?, light: Boolean): Color = when {
    // Null and exactly 0.0 both count as no change and take the muted text colour.
    change == null || change == 0.0 -> MaterialTheme.colorScheme.onSurfaceVariant
    // Positive changes take the up colour for the background's lightness; negative ones fall to
    // the else branch and take the major colour pair.
    change > 0 -> if (light) TickerUpLight else TickerUpDark
    else -> if (light) majorLight else majorDark
}
