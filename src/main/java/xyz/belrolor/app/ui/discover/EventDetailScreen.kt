/*
 * Renders an event's detail page as one vertically scrolling column: a cover banner, then a
 * width-capped text column with the title, category, time, place or online note, price or free
 * label, tags, topics and an optional register button. Each optional section is drawn only when
 * its item field holds data, and it brings its own spacer inside the same condition, so a hidden
 * section leaves no gap. The banner keeps the decoded image's aspect ratio in remembered state,
 * which the image loader's success callback fills in. It passes that ratio, the available width
 * and the screen height to eventCoverBox to size itself.
 */
package xyz.belrolor.app.ui.discover

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.OnlinePrediction
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import xyz.belrolor.app.data.ActivityItem
import xyz.belrolor.app.data.activityCategoryLabel
import xyz.belrolor.app.i18n.getCurrentLang
import xyz.belrolor.app.ui.common.EventThumb
import xyz.belrolor.app.ui.common.BelrolorButton
import xyz.belrolor.app.ui.common.friendlyDay
import xyz.belrolor.app.ui.common.openWebpage
import xyz.belrolor.app.ui.detail.proxyImageUrl
import xyz.belrolor.app.ui.theme.Spacing
import xyz.belrolor.app.ui.theme.capsuleBarBottomInset
import xyz.belrolor.app.ui.theme.topBarInset

/**
 * Extra gap between the top bar inset and the cover; EventDetailScreen adds it to topBarInset() as
 * the banner's top padding.
 */
val CoverBarGap = Spacing.lg

/** Event detail 面主内容列的宽度上限。*/
val PageMaxWidth = 640.dp

/** 封面的绝对高度上限。*/
val CoverMaxHeight = 480.dp

/** 封面高度占视口高度的最大比例。*/
val CoverViewportFraction = 0.62f

/** 16:9 回退比例。*/
private val CoverFallbackAspect = 16f / 9f

/**
 * 活动详情页：封面、标题、分类、时间/地点、价格、标签、话题与报名按钮。
 */
@Composable
fun EventDetailScreen(item: ActivityItem, modifier: Modifier = Modifier) {
    // The context is captured so the register button's click handler can open the URL from outside
    // composition.
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme
    val scroll = rememberScrollState()
    val lang = getCurrentLang()
    // A blank result hides the register button entirely, so this is the only switch for the call
    // to action.
    val registerUrl = eventRegisterUrl(item)

    // Centering lets the banner and the 640dp-capped inner column sit in the middle on screens
    // wider than the cap.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(scroll),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 封面，顶部让出顶栏高度再留一段间距。
        EventBanner(
            raw = item.coverUrl,
            eventType = "conference",
            modifier = Modifier.padding(top = topBarInset() + CoverBarGap),
        )

        // widthIn comes before fillMaxWidth, so the column fills the screen up to 640dp and no
        // further. The bottom padding adds the capsule bar inset plus an extra amount, so the last
        // section can scroll clear of the bar.
        Column(
            modifier = Modifier
                .widthIn(max = PageMaxWidth)
                .fillMaxWidth()
                .padding(
                    start = Spacing.pageSide,
                    top = Spacing.xl,
                    end = Spacing.pageSide,
                    bottom = capsuleBarBottomInset() + DETAIL_BOTTOM_EXTRA_DP.dp,
                ),
        ) {
            Text(
                text = item.title,
                style = MaterialTheme.typography.headlineSmall,
                color = colors.onSurface,
            )
            Spacer(Modifier.height(Spacing.lg))

            // Category eyebrow（category 非空时）
            if (item.category.isNotBlank()) {
                Text(
                    text = activityCategoryLabel(item.category, lang),
                    style = MaterialTheme.typography.labelLarge,
                    color = colors.primary,
                )
                Spacer(Modifier.height(Spacing.md))
            }

            // When eventWhenText returns null, the row falls back to friendlyDay of item.startAt,
            // so the date row is always shown.
            EventInfoRow(icon = Icons.Outlined.CalendarToday, content = {
                Text(
                    text = eventWhenText(item, lang) ?: friendlyDay(item.startAt, lang),
                    style = MaterialTheme.typography.bodyLarge,
                    color = colors.onSurface,
                )
            })

            // Online wins over a stored place: an online event shows only the online label, even
            // if address or country is set. The location row appears only when at least one of the
            // two is non-blank.
            if (item.isOnline) {
                Spacer(Modifier.height(Spacing.sm))
                EventInfoRow(icon = Icons.Outlined.OnlinePrediction, content = {
                    Text(
                        text = discoverCopy("线上活动", lang),
                        style = MaterialTheme.typography.bodyLarge,
                        color = colors.onSurface,
                    )
                })
            } else if (item.address.isNotBlank() || item.country.isNotBlank()) {
                Spacer(Modifier.height(Spacing.sm))
                EventInfoRow(icon = Icons.Outlined.LocationOn, content = {
                    Text(
                        text = eventLocationText(item),
                        style = MaterialTheme.typography.bodyLarge,
                        color = colors.onSurface,
                    )
                })
            }

            // A paid event with a blank price shows no price line at all; only an unpaid event
            // gets the free label, in the primary colour.
            if (item.isPaid && item.price.isNotBlank()) {
                Spacer(Modifier.height(Spacing.sm))
                Text(
                    text = eventPriceLine(item.price, lang),
                    style = MaterialTheme.typography.bodyLarge,
                    color = colors.onSurface,
                )
            } else if (!item.isPaid) {
                Spacer(Modifier.height(Spacing.sm))
                Text(
                    text = discoverCopy("免费", lang),
                    style = MaterialTheme.typography.bodyLarge,
                    color = colors.primary,
                )
            }

            // Tags and topics are each joined by dotJoin into one line; tags use the primary
            // colour, and topics use the muted variant colour below them.
            if (item.tags.isNotEmpty()) {
                Spacer(Modifier.height(Spacing.lg))
                Text(
                    text = dotJoin(item.tags),
                    style = MaterialTheme.typography.labelLarge,
                    color = colors.primary,
                )
            }
            if (item.topics.isNotEmpty()) {
                Spacer(Modifier.height(Spacing.md))
                Text(
                    text = dotJoin(item.topics),
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.onSurfaceVariant,
                )
            }

            // 唯一 CTA："去报名"。没有报名 URL 时不显示。
            if (registerUrl.isNotBlank()) {
                Spacer(Modifier.height(Spacing.xl))
                // The click lambda is remembered on context and URL, so recomposition reuses the
                // same handler until either value changes.
                BelrolorButton(
                    onClick = remember(context, registerUrl) { { openWebpage(context, registerUrl) } },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(discoverCopy("去报名", lang))
                }
            }
        }
    }
}

/**
 * 活动封面横幅：宽度不超过 [PageMaxWidth]，尺寸由 [eventCoverBox] 按可用宽度、屏高与
 * 图片宽高比算出。图片经 [proxyImageUrl] 加载，以 Contain 方式居中；宽高比从
 * [AsyncImagePainter.State.Success] 的 intrinsic size 取得。
 *
 * 底下始终铺一层 [EventThumb] 占位。
 */
@Composable
private fun EventBanner(raw: String, eventType: String, modifier: Modifier = Modifier) {
    // Trimming makes a whitespace-only cover URL count as empty, which leaves only the
    // placeholder.
    val url = raw.trim()
    // 图片宽高比（宽/高）；0f 表示尚未解码。
    val aspect = remember(url) { mutableStateOf(0f) }
    val screenH = LocalConfiguration.current.screenHeightDp.dp
    // 按可用宽度与屏高确定封面尺寸。
    BoxWithConstraints(modifier = modifier.widthIn(max = PageMaxWidth)) {
        val box = eventCoverBox(maxWidth, screenH, aspect.value)
        Box(
            modifier = Modifier
                .size(box.width, box.height)
                .clip(RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // 占位底图：图片未加载或无封面时可见。
            EventThumb(eventType = eventType, modifier = Modifier.matchParentSize())
            if (url.isNotEmpty()) {
                AsyncImage(
                    model = proxyImageUrl(url),
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Fit,
                    onState = remember(aspect) {
                        { st: AsyncImagePainter.State ->
                            val sz = (st as? AsyncImagePainter.State.Success)?.painter?.intrinsicSize
                            if (sz != null && sz.height > 0f && sz.width > 0f) {
                                aspect.value = sz.width / sz.height
                            }
                        }
                    },
                )
            }
        }
    }
}

/** 把 [eventCoverBoxOf] 的宽/高结果转成 DpSize。*/
fun eventCoverBox(available: Dp, viewportHeight: Dp, ratio: Float): DpSize {
    // Dp values are unwrapped to plain doubles for eventCoverBoxOf, and its widthDp and heightDp
    // are wrapped back into dp. A ratio of 0f is passed through unchanged while the image is
    // undecoded.
    val b = eventCoverBoxOf(available.value.toDouble(), viewportHeight.value.toDouble(), ratio.toDouble())
    return DpSize(b.widthDp.dp, b.heightDp.dp)
}

/** 一个信息行：主色图标 + 占满剩余宽度的内容。 */
@Composable
private fun EventInfoRow(
    icon: ImageVector,
    content: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    // The whole row is vertically centered, so a single-line text lines up with the icon's middle.
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = colors.primary,
            modifier = Modifier.height(EVENT_INFO_ICON_DP.dp),
        )
        Spacer(Modifier.width(Spacing.sm))
        // weight(1f) gives the content all width left after the icon and spacer, so long text
        // wraps within the row instead of pushing past the edge.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            content()
        }
    }
}
