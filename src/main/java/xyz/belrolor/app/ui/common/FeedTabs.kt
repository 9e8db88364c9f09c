/*
 * Draws a horizontally scrolling row of feed tabs, each as tall as the row with its label centred,
 * and reports a tapped tab's key through onSelect. Each tab is marked selected by comparing its
 * key with selectedKey, which changes only its font weight and colour. A tab with an empty key and
 * the label "精选" or "Featured" always gets a decorative 🔥 and a gradient label instead, whether or
 * not it is selected.
 */
package xyz.belrolor.app.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import xyz.belrolor.app.ui.theme.Spacing
import xyz.belrolor.app.ui.theme.barAccentInk
import xyz.belrolor.app.ui.theme.feedTabPlainWeight
import xyz.belrolor.app.ui.theme.feedTabSelectedWeight
import xyz.belrolor.app.ui.theme.newsPickFrom
import xyz.belrolor.app.ui.theme.newsPickTo

/** “精选”项前的 🔥 与文字之间的间距（dp）。 */
val NewsPickMarkGap = 5.dp

/**
 * Builds a two-stop linear gradient from newsPickFrom to newsPickTo, with both colours first
 * mapped through barAccentInk; it is composable, so it can only be called during composition, as
 * the featured label does.
 */
@Composable
fun newsPickBrush(): Brush {
    val fromC = barAccentInk(newsPickFrom)
    val toC = barAccentInk(newsPickTo)
    return Brush.linearGradient(listOf(fromC, toC))
}

/**
 * Tab 行：**等高**区域，文字**水平 + 垂直居中**；相邻 Tab 之间以 [Spacing.sm] 分隔，整行可横向滚动；
 * **不绘制下划线 / 指示条 / 选中底**；选中仅靠**较粗字重 + 品牌文字色**。
 *
 * @param rowHeight 行高，每项容器填满该高度。
 */
@Composable
fun FeedTabRow(
    tabs: List<FeedTab>,
    selectedKey: String,
    onSelect: (String) -> Unit,
    labelStyle: TextStyle,
    rowHeight: Dp,
    accent: Color,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    // The accent is converted once per composition and shared by every selected plain tab.
    val inkAccent = barAccentInk(accent)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(rowHeight)
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        tabs.forEach { tab ->
            val selected = tab.key == selectedKey
            Column(
                modifier = Modifier
                    .width(IntrinsicSize.Max)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(6.dp))
                    .clickable { onSelect(tab.key) }
                    .padding(horizontal = Spacing.xs),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Both the empty key and one of the two labels must match; an empty key with any
                // other label falls through to the plain style.
                if (tab.key == "" && (tab.label == "精选" || tab.label == "Featured")) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // 🔥 标记仅作装饰，不参与无障碍语义。
                        Text(
                            text = "🔥",
                            style = labelStyle,
                            color = Color.Unspecified,
                            modifier = Modifier.clearAndSetSemantics { },
                        )
                        Spacer(modifier = Modifier.width(NewsPickMarkGap))
                        // With Color.Unspecified, the brush in the copied style paints the text,
                        // always at the selected weight.
                        Text(
                            text = tab.label,
                            color = Color.Unspecified,
                            fontWeight = feedTabSelectedWeight,
                            maxLines = 1,
                            style = labelStyle.copy(brush = newsPickBrush()),
                        )
                    }
                } else {
                    // Unselected labels use onSurfaceVariant and the plain weight.
                    Text(
                        text = tab.label,
                        color = if (selected) inkAccent else colors.onSurfaceVariant,
                        fontWeight = if (selected) feedTabSelectedWeight else feedTabPlainWeight,
                        maxLines = 1,
                        style = labelStyle,
                    )
                }
            }
        }
    }
}
