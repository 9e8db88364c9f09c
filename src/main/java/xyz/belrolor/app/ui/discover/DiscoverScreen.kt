/*
 * Renders the discover feed. DiscoverScreen applies the swipe and slide modifiers, then shows the
 * financing tab or, for any other key, the events list. EventsContent gets a DiscoverViewModel,
 * collects its state and shows one of four things: a loading skeleton, an error state, an empty
 * state or the paged list. A scroll watcher asks the view model for the next page, and
 * pull-to-refresh calls its refresh. ActivityRow draws each list entry: a divider, an optional
 * section heading, text on the left and a fixed-size cover on the right, clickable only when the
 * item has a registration link.
 */
package xyz.belrolor.app.ui.discover

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.flow.distinctUntilChanged
import xyz.belrolor.app.container
import xyz.belrolor.app.data.ActivityItem
import xyz.belrolor.app.data.activityCategoryLabel
import xyz.belrolor.app.i18n.currentLang
import xyz.belrolor.app.ui.common.ArticleCover
import xyz.belrolor.app.ui.common.EmptyState
import xyz.belrolor.app.ui.common.FeedRefreshIndicator
import xyz.belrolor.app.ui.common.BelrolorButton
import xyz.belrolor.app.ui.common.ListSkeleton
import xyz.belrolor.app.ui.common.SkeletonRowKind
import xyz.belrolor.app.ui.common.dividerThickness
import xyz.belrolor.app.ui.common.feedSlideIn
import xyz.belrolor.app.ui.common.feedSwipeTabs
import xyz.belrolor.app.ui.theme.Spacing
import xyz.belrolor.app.ui.theme.capsuleBarBottomInset
import xyz.belrolor.app.ui.theme.dividerColor
import xyz.belrolor.app.ui.theme.topBarInset

/**
 * 发现(feed):活动与融资情报两个 tab。活动以列表为主,右侧封面。
 * 事件:点整行(有报名链接时)交给 onOpenEvent。
 */

/**
 * 封面尺寸(事件缩略图),4:3。
 */
private val CoverWidth: Dp = 108.dp
/**
 * 108 × 3 / 4 = 81, so this height keeps the 4:3 ratio of CoverWidth; change the two together.
 */
private val CoverHeight: Dp = 81.dp

/**
 * Hosts both discover tabs in one column, so the swipe and slide modifiers apply whichever tab is
 * shown; slideDir and onSwipeFeed are passed to those modifiers unchanged.
 */
@Composable
fun DiscoverScreen(
    modifier: Modifier = Modifier,
    selectedTabKey: String = "event",
    slideDir: Int,
    onSwipeFeed: (Int) -> Unit,
    onOpenEvent: (ActivityItem) -> Unit = {},
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .feedSwipeTabs(true, onSwipeFeed)
            .feedSlideIn(selectedTabKey, slideDir),
    ) {
        // Only the exact key "financing" selects that tab; the default "event" and any unknown key
        // fall through to the events list.
        if (selectedTabKey == "financing") {
            FinancingScreen()
        } else {
            EventsContent(onOpenEvent = onOpenEvent)
        }
    }
}

@Composable
private fun EventsContent(
    onOpenEvent: (ActivityItem) -> Unit,
) {
    val container = LocalContext.current.container()
    // The key "discover" makes later compositions reuse the stored view model, so the factory only
    // runs when no instance exists yet; remembering it per container avoids rebuilding the factory
    // on every recomposition.
    val vm: DiscoverViewModel = viewModel(
        key = "discover",
        factory = remember(container) {
            viewModelFactory {
                initializer { DiscoverViewModel(EventsFetcher(container)) }
            }
        },
    )
    // The state is collected only while the lifecycle is at least STARTED, so the screen stops
    // observing updates in the background.
    val state by vm.state.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()
    val lang = currentLang

    // 接近列表末尾(最后可见项落在倒数 6 项内)时加载下一页
    LaunchedEffect(listState) {
        snapshotFlow {
            val info = listState.layoutInfo
            val lastIndex = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            // The count covers every lazy item, including the count, status and footer lines, not
            // just activities; with 30 items the flag turns true once index 24 is visible. It is
            // false on an empty list, so an empty layout never triggers paging.
            info.totalItemsCount > 0 && lastIndex >= info.totalItemsCount - 6
        }.distinctUntilChanged().collect { nearEnd ->
            if (nearEnd) vm.loadMore()
        }
    }

    // The same state object goes to the box and to the custom indicator, so the indicator follows
    // the pull distance.
    val pullState = rememberPullToRefreshState()

    PullToRefreshBox(
        isRefreshing = state.refreshing,
        onRefresh = vm::refresh,
        modifier = Modifier.fillMaxSize(),
        state = pullState,
        indicator = {
            FeedRefreshIndicator(
                state = pullState,
                refreshing = state.refreshing,
            )
        },
    ) {
        // Branch order matters: the skeleton and the full-screen error apply only before the first
        // load, and after that an error is shown as a line inside the list instead of replacing
        // the list.
        when {
            !state.loaded && state.refreshing -> {
                ListSkeleton(
                    kind = SkeletonRowKind.Event,
                    insetTop = topBarInset(),
                    insetBottom = capsuleBarBottomInset(),
                )
            }
            // Reached only when nothing has loaded and refreshing has stopped with an error; the
            // retry button calls the same refresh as a pull.
            !state.loaded && state.lastError != null -> {
                Centered {
                    EmptyState(
                        icon = Icons.Outlined.CloudOff,
                        title = discoverCopy(state.lastError!!, lang),
                        action = {
                            BelrolorButton(onClick = vm::refresh) {
                                Text("重试")
                            }
                        },
                    )
                }
            }
            // Also covers the case where a load finished with no items. The Centered wrapper keeps
            // pull-to-refresh working, which is what the hint text asks the user to do.
            state.items.isEmpty() -> {
                Centered {
                    EmptyState(
                        icon = Icons.Outlined.Article,
                        title = discoverCopy("暂时没有活动", lang),
                        hint = discoverCopy("下拉可以重新拉一次清单", lang),
                    )
                }
            }
            else -> {
                // 正文顶部避开 TopBar,底部避开胶囊栏。
                LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(
                        start = Spacing.pageSide,
                        top = topBarInset(),
                        end = Spacing.pageSide,
                        bottom = capsuleBarBottomInset(),
                    ),
                ) {
                    // The total is the number of items loaded so far, not a server-side count, so
                    // it grows as pages are appended.
                    item(key = "count-line") {
                        Text(
                            text = discoverCountLine(
                                upcoming = state.upcomingCount,
                                total = state.items.size,
                                lang = currentLang,
                            ),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = Spacing.sm, bottom = Spacing.xs),
                        )
                    }
                    // When there is an error, that message is shown; when the feed is only
                    // offline, the fixed offline notice is shown instead.
                    if (state.offline || state.lastError != null) {
                        item(key = "status-line") {
                            Text(
                                text = discoverCopy(
                                    state.lastError ?: "网络不可用，显示的是已拉到的清单",
                                    lang,
                                ),
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier
                                    .padding(bottom = Spacing.xs),
                            )
                        }
                    }
                    // Keys use item.id, so ids must be unique within the list; a duplicate id
                    // would crash the lazy layout.
                    itemsIndexed(
                        items = state.items,
                        key = { _, item -> item.id },
                    ) { index, item ->
                        ActivityRow(
                            item = item,
                            onClick = { onOpenEvent(item) },
                            first = index == 0,
                            sectionLabel = if (index == state.pastStart) discoverCopy("往期回顾", lang) else null,
                        )
                    }
                    // While a page is loading, the spinner takes the footer slot; the end line
                    // appears only after loading stops and the view model reports atEnd.
                    if (state.loadingMore) {
                        item(key = "more") {
                            ListLoadingMoreIndicator()
                        }
                    } else if (state.atEnd && state.items.isNotEmpty()) {
                        item(key = "end-line") {
                            Text(
                                text = discoverCopy("到这里就是全部活动了", lang),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelMedium,
                                textAlign = TextAlign.Center,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = Spacing.md, bottom = Spacing.sm),
                            )
                        }
                    }
                }
            }
        }
    }
}

/** The events and financing tabs' centred empty and error states. */
@Composable
internal fun Centered(content: @Composable () -> Unit) {
    // A lazy column, so a pull on this state still reaches the PullToRefreshBox around it.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { item { content() } }
}

/**
 * 一条活动:分隔线 + 标题 + 类型/时间 + 地点,右侧封面。
 * 有报名链接时整行可点。
 */
@Composable
fun ActivityRow(
    item: ActivityItem,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    first: Boolean = false,
    sectionLabel: String? = null,
) {
    val colorScheme = MaterialTheme.colorScheme
    val isPast = item.isPast
    // The row is clickable only when the registration URL is not blank, so onClick is never called
    // for items without one.
    val isExternal = eventRegisterUrl(item).isNotBlank()

    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(if (isExternal) Modifier.clickable(onClick = onClick) else Modifier),
    ) {
        // A divider goes above every row except the first, so there are dividers only between
        // rows.
        if (!first) {
            HorizontalDivider(thickness = dividerThickness, color = dividerColor())
        }
        if (sectionLabel != null) {
            // 分段标题
            Text(
                text = sectionLabel,
                color = colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(top = Spacing.lg, bottom = Spacing.xs),
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = Spacing.lg),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // 左:标题 + 类型/时间 + 地点,撑满剩余宽度
            Column(modifier = Modifier.weight(1f)) {
                // Past items keep the same layout but draw the title with PAST_TITLE_ALPHA, fading
                // it.
                Text(
                    text = item.title,
                    color = if (isPast) colorScheme.onSurface.copy(alpha = PAST_TITLE_ALPHA) else colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                Spacer(Modifier.height(Spacing.xs))
                // 类型 + 时间,各一行
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = activityCategoryLabel(item.category, currentLang),
                        color = colorScheme.primary,
                        style = MaterialTheme.typography.labelMedium,
                        maxLines = 1,
                    )
                    Spacer(Modifier.width(Spacing.sm))
                    Text(
                        text = activityWhen(item, currentLang),
                        color = colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                // A blank place skips both the spacer and the text, so the row does not end with
                // empty space.
                val place = item.place(currentLang)
                if (place.isNotBlank()) {
                    Spacer(Modifier.height(Spacing.xs))
                    Text(
                        text = place,
                        color = colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            Spacer(Modifier.width(Spacing.md))
            // 右:封面图,固定尺寸。
            ArticleCover(
                raw = item.coverUrl,
                eventType = "conference",
                modifier = Modifier
                    .width(CoverWidth)
                    .height(CoverHeight),
            )
        }
    }
}
