/*
 * Renders the calendar tab as a pull-to-refresh list of the current month's events, grouped under
 * day headers. CalendarScreen obtains a CalendarViewModel keyed "calendar", pushes the type filter
 * into it, collects its state and folds state.items for state.month into CalendarRow entries
 * through calendarRows. Before the first load it shows a skeleton or a centered retry message.
 * Otherwise it shows an optional status line, an empty notice when there are no rows, then Day
 * rows drawn by DayHeader and Event rows drawn by CalendarEventRow. Each event row's left rule and
 * type capsule share one palette colour, chosen from the item id through calendarCapsuleSlot and
 * calendarCapsuleColor.
 */
package xyz.belrolor.app.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.time.LocalDate
import xyz.belrolor.app.container
import xyz.belrolor.app.data.Bootstrap
import xyz.belrolor.app.data.CalendarItem
import xyz.belrolor.app.data.labelOf
import xyz.belrolor.app.i18n.AppLang
import xyz.belrolor.app.i18n.currentLang
import xyz.belrolor.app.i18n.pick
import xyz.belrolor.app.ui.common.FeedRefreshIndicator
import xyz.belrolor.app.ui.common.feedSlideIn
import xyz.belrolor.app.ui.common.feedSwipeTabs
import xyz.belrolor.app.ui.common.BelrolorButton
import xyz.belrolor.app.ui.common.ListSkeleton
import xyz.belrolor.app.ui.common.SkeletonRowKind
import xyz.belrolor.app.ui.common.calendarTypeLabel
import xyz.belrolor.app.ui.common.monthDayWeekAt
import xyz.belrolor.app.ui.theme.topBarInset
import xyz.belrolor.app.ui.theme.capsuleBarBottomInset
import xyz.belrolor.app.ui.theme.Spacing
import xyz.belrolor.app.ui.theme.calendarCapsulePalette
import xyz.belrolor.app.ui.theme.Neutral700

/**
 * Width of the coloured bar on the left edge of each event row.
 */
val CalendarRuleWidth = 3.dp
/**
 * Top padding of a day header, and both top and bottom padding of an event row's text column.
 */
val CalendarRowPadV = 16.dp
/**
 * Start padding between the left rule and the event text.
 */
val CalendarRuleGap = 12.dp
/**
 * Vertical space between the tag and time line and the title line.
 */
val CalendarLineGap = 8.dp
/**
 * Horizontal space between the type capsule and the time text.
 */
val CalendarTimeGap = 8.dp
/**
 * Alpha applied to errorContainer for the status line's background, so the wash stays lighter than
 * the full container colour.
 */
const val CalendarStatusWashAlpha = 0.4f

/** 日历屏：按天分组的事件列表，支持下拉刷新与左右滑切换 tab。 */
@Composable
fun CalendarScreen(
    bootstrap: Bootstrap?,
    /** 打开某个条目。 */
    onOpen: (String) -> Unit,
    /** 日历类型筛选（空 = 全部），变化时同步给 ViewModel。 */
    type: String = "",
    /** 当前类型为空时，把后端返回的类型集合报给父级。 */
    onTypesChanged: (List<String>) -> Unit = {},
    /** 切换 tab 时的滑入方向，交给 [feedSlideIn]。 */
    slideDir: Int = 0,
    /** 日历区水平滑动切换相邻 tab 的回调。 */
    onSwipeFeed: (Int) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The ViewModel factory below is remembered on this container, so it is rebuilt only when the
    // container instance changes.
    val container = LocalContext.current.container()
    // The fixed key makes every call under the same ViewModelStoreOwner reuse one
    // CalendarViewModel, so the factory runs only when that instance is first created.
    val vm: CalendarViewModel = viewModel(
        key = "calendar",
        factory = remember(container) {
            viewModelFactory {
                initializer {
                    // The fetch lambda maps a null type to an empty string before calling
                    // CalendarFetcher with the container and the from and to bounds.
                    CalendarViewModel({ from, to, type -> CalendarFetcher(container)(from, to, type.orEmpty()) })
                }
            }
        },
    )
    // State is collected only while the lifecycle is at least STARTED, so no updates arrive while
    // the screen is in the background.
    val state by vm.state.collectAsStateWithLifecycle()
    // Re-runs only when the type argument changes, including on first composition, so the
    // ViewModel always holds the parent's current filter.
    LaunchedEffect(type) { vm.setType(type) }
    // 类型为空（全部）时把后端类型集合报给父级。
    LaunchedEffect(state.types, state.type) { if (state.type.isEmpty()) onTypesChanged(state.types) }
    // 当月条目折叠成的有序行；月份或数据变化时重建。
    val rows = remember(state.items, state.month) { calendarRows(state.items, state.month) }
    // 首次有数据时滚到今天的锚点行，只做一次。
    val listState = rememberLazyListState()
    // Held with remember, so it survives recomposition; it resets to false if this screen leaves
    // and re-enters composition.
    var landedOnToday by remember { mutableStateOf(false) }
    // Keyed on the rows instance, so it relaunches each time calendarRows builds a new list; the
    // guard below lets only the first non-empty list scroll.
    LaunchedEffect(rows) {
        if (landedOnToday || rows.isEmpty()) return@LaunchedEffect
        // Today is taken in CalendarZone, not the device zone, so the anchor matches the day marks
        // in DayHeader.
        val today = LocalDate.now(CalendarZone)
        val index = todayAnchorIndex(rows, today)
        // 负值表示没有锚点，不滚动。
        // The status line, when shown, is the list's first item, ahead of the rows.
        if (index >= 0) listState.scrollToItem(index + if (state.offline || state.lastError != null) 1 else 0)
        // Set even when no anchor was found, so later data changes never move the user's scroll
        // position.
        landedOnToday = true
    }
    val pullState = rememberPullToRefreshState()
    // A remembered method reference keeps onRefresh the same object across recompositions.
    val refresh = remember(vm) { vm::refresh }
    Column(modifier = modifier.fillMaxSize()) {
        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = refresh,
            modifier = Modifier
                .fillMaxSize()
                .feedSwipeTabs(true, onSwipeFeed)
                .feedSlideIn(state.type, slideDir),
            state = pullState,
            indicator = { FeedRefreshIndicator(pullState, state.refreshing) },
        ) {
            // Branch order matters: before the first load, an active refresh shows the skeleton
            // even if lastError is also set.
            when {
                // 首次加载显示骨架。
                !state.loaded && state.refreshing ->
                    ListSkeleton(SkeletonRowKind.Calendar, insetTop = topBarInset(), insetBottom = capsuleBarBottomInset())
                // Shown only when nothing has loaded yet and the last fetch failed; the retry
                // button calls the same vm.refresh as pull-to-refresh.
                !state.loaded && state.lastError != null -> Centered {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(calendarErrorText(state.lastError), style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(Spacing.md))
                        BelrolorButton(onClick = remember(vm) { vm::refresh }) {
                            Text(pick("重试", "Retry"))
                        }
                    }
                }
                else -> {
                    // The content padding offsets the list by the top bar and bottom capsule bar
                    // insets, so items can scroll beneath both bars but start and end clear of
                    // them.
                    LazyColumn(
                        state = listState,
                        contentPadding = PaddingValues(
                            start = Spacing.pageSide, top = topBarInset(), end = Spacing.pageSide, bottom = capsuleBarBottomInset(),
                        ),
                    ) {
                        // 离线或出错时在列表顶部显示状态行。
                        if (state.offline || state.lastError != null) {
                            // Shown for being offline without an error too; in that case lastError
                            // is null and calendarErrorText returns the offline message.
                            item(key = "status-line") {
                                Text(
                                    text = calendarErrorText(state.lastError),
                                    style = MaterialTheme.typography.labelMedium,
                                    color = MaterialTheme.colorScheme.error,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(Spacing.sm))
                                        .background(
                                            MaterialTheme.colorScheme.errorContainer
                                                .copy(alpha = CalendarStatusWashAlpha),
                                        )
                                        .padding(horizontal = Spacing.md, vertical = Spacing.sm),
                                )
                            }
                        }
                        // Wording depends on the filter: an empty type means all types, otherwise
                        // the message names the type filter as the reason.
                        if (rows.isEmpty()) item(key = "empty") {
                            Text(
                                text = if (state.type.isEmpty()) pick("这个月还没有日历条目", "No entries this month") else pick("这类事件这个月没有安排", "Nothing scheduled for this type this month"),
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.padding(vertical = Spacing.xl),
                            )
                        }
                        // Row keys must be unique and must never equal "status-line" or "empty",
                        // because LazyColumn rejects duplicate keys. An event whose slug is empty
                        // gets a null click handler, so that row cannot be tapped.
                        items(rows, key = { it.key }) { row ->
                            when (row) {
                                is CalendarRow.Day -> DayHeader(row.date, row.count)
                                is CalendarRow.Event -> CalendarEventRow(
                                    item = row.item,
                                    label = labelForCalendarRow(row.item.eventType, bootstrap),
                                    onClick = row.item.slug.takeIf { it.isNotEmpty() }
                                        ?.let { slug -> { onOpen(slug) } },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Fills the available space and centers its single content block.
 */
@Composable
private fun Centered(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { content() }
}

/**
 * A null error stands for the offline case; the centered error branch never passes null because it
 * requires lastError != null.
 */
@Composable
private fun calendarErrorText(error: String?): String = when {
    // Example: offline with lastError null, English language, gives "Offline — showing data
    // fetched earlier".
    error == null -> pick("网络不可用，显示的是已拉到的数据", "Offline — showing data fetched earlier")
    // 已知的加载失败文案按语言挑选，其他错误原样显示。
    error == "日历加载失败" -> pick("日历加载失败", "Couldn't load the calendar")
    else -> error
}

/** 日组头：可选的日标记 + 月日周几 + 该日条目数。 */
@Composable
internal fun DayHeader(date: LocalDate, count: Int) {
    // Captures the colour scheme once for both the day mark and the count text.
    val scheme = MaterialTheme.colorScheme
    // Today is taken in CalendarZone, the same zone used for the scroll anchor, so the day mark
    // and the landing row agree.
    val today = LocalDate.now(CalendarZone)
    // An empty mark means the date gets no mark; the check below then skips both the mark text and
    // its spacer.
    val mark = dayMark(date, today, currentLang)
    Row(
        modifier = Modifier
            .fillMaxWidth().padding(start = 0.dp, top = CalendarRowPadV, end = 0.dp, bottom = Spacing.sm),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 有日标记时用主色显示在日期前。
        if (mark.isNotEmpty()) {
            Text(text = mark, style = MaterialTheme.typography.titleMedium, color = scheme.primary)
            Spacer(Modifier.width(Spacing.sm))
        }
        // The date is passed as an epoch day count, so monthDayWeekAt formats it without a zone.
        Text(
            text = monthDayWeekAt(date.toEpochDay(), currentLang),
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.width(Spacing.sm))
        // The entry count comes from CalendarRow.Day.count and is formatted per language by
        // calendarCountLine.
        Text(
            text = calendarCountLine(count, currentLang),
            style = MaterialTheme.typography.labelMedium,
            color = scheme.onSurfaceVariant,
        )
    }
}

/** 类型的展示名：英文优先用 [calendarTypeLabel]，否则回退 bootstrap 标签，再回退原值。 */
@Composable
internal fun labelForCalendarRow(type: String, bootstrap: Bootstrap?): String =
    if (currentLang == AppLang.En) {
        // calendarTypeLabel returning the input unchanged counts as having no English label; the
        // chain then tries the bootstrap label, then the raw type.
        calendarTypeLabel(type, currentLang).takeIf { it != type } ?: bootstrap?.labelOf(type) ?: type
    } else {
        // Non-English languages skip calendarTypeLabel and use only the bootstrap label or the raw
        // type.
        bootstrap?.labelOf(type) ?: type
    }

/** 一条日历行：左缘细条（按条目 id 取色槽）+ 类型标签/时间 + 标题/副标题。有 [onClick] 时整行可点。 */
@Composable
internal fun CalendarEventRow(item: CalendarItem, label: String, onClick: (() -> Unit)?) {
    // Theme and language are read once so the time, title and colours below all use the same
    // values.
    val scheme = MaterialTheme.colorScheme
    val lang = currentLang
    val time = calendarTimeText(item.eventTime, lang)
    // The title is built from symbol and project for the current language; the subtitle uses the
    // same fields without a language.
    val title = calendarTitle(item.symbol, item.project, lang)
    val sub = calendarSubtitle(item.symbol, item.project)
    // The colour depends only on item.id, so the same entry keeps its colour across refreshes and
    // filters.
    val rule = calendarCapsuleColor(item.id)
    // IntrinsicSize.Min sizes the row to its content, so the rule's fillMaxHeight stretches to the
    // height of the text column.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        verticalAlignment = Alignment.Top,
    ) {
        // 左缘细条，颜色与类型胶囊相同。
        Box(Modifier.fillMaxHeight().width(CalendarRuleWidth).background(rule))
        // weight(1f) gives the text column all width left after the fixed-width rule.
        Column(
            Modifier
                .weight(1f)
                .padding(start = CalendarRuleGap, top = CalendarRowPadV, end = 0.dp, bottom = CalendarRowPadV),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The capsule takes the same colour as the left rule.
                TypeTag(label, rule)
                Spacer(Modifier.width(CalendarTimeGap))
                Text(time, style = MaterialTheme.typography.labelLarge, color = scheme.primary)
            }
            Spacer(Modifier.height(CalendarLineGap))
            // Title and subtitle share one line, and each wraps to at most two lines with an
            // ellipsis.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    title,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // An empty subtitle drops both the text and its spacer, so the title carries no
                // trailing gap.
                if (sub.isNotEmpty()) {
                    Spacer(Modifier.width(Spacing.xs))
                    Text(
                        sub,
                        style = MaterialTheme.typography.bodySmall,
                        color = scheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/** 行首类型胶囊：色槽底色 + 深灰字。 */
@Composable
private fun TypeTag(label: String, color: Color) {
    // RoundedCornerShape(50) means 50 percent corners, which makes the capsule pill-shaped at any
    // size.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(color)
            .padding(horizontal = Spacing.chipPadH, vertical = Spacing.chipPadV),
    ) {
        // The text colour is fixed to Neutral700 and does not follow the theme, so it stays
        // readable on the palette colours.
        Text(label, style = MaterialTheme.typography.labelMedium, color = Neutral700)
    }
}

/** 按条目 id 在胶囊调色板中取色槽。 */
fun calendarCapsuleSlot(id: Long): Int = calendarCapsuleSlotFor(id, calendarCapsulePalette.size)

/** 色槽对应的颜色。 */
fun calendarCapsuleColor(id: Long): Color = calendarCapsulePalette[calendarCapsuleSlot(id)]
