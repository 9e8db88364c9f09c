/*
 * Renders one feed column, Flash or News, from a FlashViewModel that is created per column and
 * scoped by a column-specific key. The composable pushes topic and category into the model, asks
 * it for more rows as the list nears its end, and shows realtime items the model accepts as a
 * counter pill until the list returns to the top. The body chooses between a skeleton, an error,
 * an empty state and the lazy list by the state's items, refreshing flag and error. In News the
 * list is led by a banner carousel, whose slides, click routing and size come from the helper
 * functions at the end.
 */
package xyz.belrolor.app.ui.flash

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import xyz.belrolor.app.R
import xyz.belrolor.app.container
import xyz.belrolor.app.data.Bootstrap
import xyz.belrolor.app.data.FlashCategory
import xyz.belrolor.app.data.OpsBanner
import xyz.belrolor.app.i18n.currentLang
import xyz.belrolor.app.i18n.pick
import xyz.belrolor.app.ui.common.ArticleCard
import xyz.belrolor.app.ui.common.accentRow
import xyz.belrolor.app.ui.common.feedGlyphFor
import xyz.belrolor.app.ui.common.EmptyState
import xyz.belrolor.app.ui.common.FeedRefreshIndicator
import xyz.belrolor.app.ui.common.BelrolorButton
import xyz.belrolor.app.ui.common.ListSkeleton
import xyz.belrolor.app.ui.common.SkeletonRowKind
import xyz.belrolor.app.ui.common.articleSlugOf
import xyz.belrolor.app.ui.common.feedSlideIn
import xyz.belrolor.app.ui.common.feedSwipeTabs
import xyz.belrolor.app.ui.common.FlashRailWidth
import xyz.belrolor.app.ui.common.flashTimelineRail
import xyz.belrolor.app.ui.common.isDailyListLink
import xyz.belrolor.app.ui.common.openWebpage
import xyz.belrolor.app.ui.detail.proxyImageUrl
import xyz.belrolor.app.ui.theme.Spacing
import xyz.belrolor.app.ui.theme.capsuleBarBottomInset
import xyz.belrolor.app.ui.theme.flashRailInk
import xyz.belrolor.app.ui.theme.belrolorButtonShape
import xyz.belrolor.app.ui.theme.onCoverInk
import xyz.belrolor.app.ui.theme.topBarInset

@Composable
fun FlashScreen(
    bootstrap: Bootstrap?,
    column: ColumnFilter,
    onOpen: (String) -> Unit,
    onOpenDaily: (String, String) -> Unit = { _, _ -> },
    onOpenDailyList: () -> Unit = {},
    onOpenTag: (String) -> Unit,
    // 资讯子栏目过滤；"" 表示不过滤。
    topic: String = "",
    // 快讯频道当前选中的栏目。
    category: FlashCategory = FlashCategory.All,
    // 横滑切换栏目时的滑入方向，传给 feedSlideIn。
    slideDir: Int = 0,
    onSwipeFeed: (Int) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The factory is remembered per container and column, so a new column builds its model with
    // the matching column argument.
    val container = LocalContext.current.container()
    val factory = remember(container, column) {
        viewModelFactory { initializer { FlashViewModel(container.repository, column) } }
    }
    // Keying by column name keeps Flash and News as separate model instances under the same owner;
    // without the key the owner would return whichever model was created first.
    val model: FlashViewModel = viewModel(key = "flash-${column.name}", factory = factory)
    val state by model.state.collectAsStateWithLifecycle()
    val lang = currentLang
    val listState = rememberLazyListState()
    // Both effects also run on first composition, so the model always starts with the current
    // topic and category.
    LaunchedEffect(topic) { model.setTopic(topic) }
    LaunchedEffect(category) { model.setCategory(category) }
    // whenNearEnd never returns on its own, so this effect calls loadMore for as long as this list
    // state lives.
    LaunchedEffect(listState) {
        whenNearEnd(listState) { model.loadMore() }
    }
    // 实时新条目：不在顶部时累计成吸顶提示，回到顶部自动清零。
    val atTop by remember { derivedStateOf { listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset < 8 } }
    // Counts realtime items the model accepted while the list was scrolled away from the top;
    // atTop allows up to 7 px of scroll offset on the first row.
    var newCount by remember { mutableIntStateOf(0) }
    var newestSlug by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // onRealtimeItem reports whether the model took the item; at the top the item just appears in
    // the list, so only items that arrive off-top raise the pill.
    LaunchedEffect(container) {
        container.realtime.newItems.collect { item ->
            if (model.onRealtimeItem(item) && !atTop) {
                newCount++
                newestSlug = item.slug
            }
        }
    }
    // Returning to the top by any route clears the pill and the remembered target slug.
    LaunchedEffect(atTop) { if (atTop) { newCount = 0; newestSlug = null } }
    val items = state.items
    // 时间轴 rail 的下端：列表已到底且末项完整可见时止于末项底部，否则不截断。
    val currentRailOffset by remember {
        // Example: last row at offset 900 with size 120, viewport end 1100 and no further scroll
        // gives 1020f; a last row at 1000 with size 150 ends at 1150, past the viewport, so the
        // rail is not cut.
        derivedStateOf {
            val info = listState.layoutInfo
            val last = info.visibleItemsInfo.lastOrNull()
            // An empty layout, more content below, or a clipped last row all leave the rail
            // running to the bottom edge.
            if (last == null || listState.canScrollForward || last.offset + last.size > info.viewportEndOffset) {
                Float.MAX_VALUE
            } else {
                (last.offset + last.size).toFloat()
            }
        }
    }

    Column(modifier = modifier.fillMaxSize()) {
        val refreshState = rememberPullToRefreshState()
        // Refresh goes straight to the model; the same refreshing flag drives both the indicator
        // and the skeleton branch below.
        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = model::refresh,
            state = refreshState,
            modifier = Modifier
                .fillMaxSize()
                // 横滑切换二级栏目，切换后按方向滑入。
                .feedSwipeTabs(true, onSwipeFeed)
                .feedSlideIn(if (column == ColumnFilter.News) topic else category.name, slideDir),
            indicator = { FeedRefreshIndicator(refreshState, state.refreshing) },
        ) {
            // Branch order matters: an empty list shows the skeleton while refreshing, an error
            // only after refreshing stops, and a non-empty list reports errors inline through the
            // status line instead.
            when {
                state.items.isEmpty() && state.refreshing -> ListSkeleton(if (column == ColumnFilter.Flash) SkeletonRowKind.Flash else SkeletonRowKind.Article, insetTop = topBarInset(), insetBottom = capsuleBarBottomInset(), railGutter = column == ColumnFilter.Flash)
                // lastError is non-null here by this branch's condition.
                state.items.isEmpty() && state.lastError != null -> Centered {
                    EmptyState(
                        icon = Icons.Outlined.CloudOff,
                        title = state.lastError!!,
                        action = { BelrolorButton(onClick = model::refresh) { Text(pick("重试", "Retry")) } },
                    )
                }
                // With no error, the title explains the empty result by the active coin and type
                // filter when one is set.
                state.items.isEmpty() -> Centered {
                    EmptyState(
                        icon = Icons.Outlined.Article,
                        title = if (model.hasActiveFilter()) feedEmptyTitle(state.coin, state.type, currentLang) else pick("暂时没有内容", "Nothing here yet"),
                        // 有筛选时提示去筛选器调整。
                        hint = if (model.hasActiveFilter()) pick("到「筛选」里可以调整币种与事件类型", "Adjust coins and event types in Filters") else null,
                    )
                }
                else -> {
                    // The timeline rail is drawn only for Flash, between the top and bottom
                    // insets, and ends at currentRailOffset.
                    LazyColumn(
                        modifier = (if (column == ColumnFilter.Flash) Modifier.flashTimelineRail(
                            flashRailInk(),
                            topBarInset(),
                            capsuleBarBottomInset(),
                            currentRailOffset,
                        ) else Modifier),
                        state = listState,
                        contentPadding = PaddingValues(top = topBarInset(), bottom = capsuleBarBottomInset()),
                    ) {
                        // This optional first row shifts the index of every later row, which the
                        // pill's scroll target accounts for.
                        if (state.offline || state.lastError != null) {
                            item("status-line") {
                                Box(modifier = Modifier.fillMaxWidth().feedSidePad()) { StatusBar(state) }
                            }
                        }
                        // News puts three fixed-key rows ahead of the feed items: banner, ticker
                        // and daily report.
                        if (column == ColumnFilter.News) {
                            item("news-banner") {
                                NewsBanner(state.banners, state.refreshing, onOpen, onOpenDailyList)
                            }
                            item("market-ticker") {
                                MarketTicker(state.metrics)
                            }
                            item("daily-report") {
                                Column(modifier = Modifier.fillMaxWidth().feedSidePad()) {
                                    DailyReportModule(
                                        state.daily,
                                        { onOpenDaily(it.day, it.slot) },
                                        onOpenDailyList,
                                        Modifier.padding(vertical = DailyPanelGapExtra),
                                    )
                                }
                            }
                        }
                        // Slugs serve as lazy keys and must be unique within items, since
                        // LazyColumn rejects duplicate keys.
                        itemsIndexed(items, key = { _, item -> item.slug }) { index, item ->
                            if (column == ColumnFilter.Flash) {
                                // 与上一条不在同一天时先画日期头。
                                val day = flashDayLabel(item.publishedAt, lang)
                                // Example: an item at 23:50 followed by one at 00:10 the next day
                                // gives different labels, so a header is drawn before the second
                                // item.
                                val newDay = index == 0 || flashDayLabel(items[index - 1].publishedAt, lang) != day
                                if (newDay) {
                                    FlashDayHeader(day)
                                }
                                // first marks the card that opens a day group, so a card's look
                                // can differ at the start of each day.
                                FlashCard(item, bootstrap, lang, onOpen, onOpenTag, Modifier.feedSidePad(), read = item.slug in state.readSlugs, first = newDay, accent = accentRow(index))
                            } else {
                                // Only the lead article is styled as lead, and glyphs go on even
                                // positions only.
                                ArticleCard(item, FlashContentOpenAction(onOpen, item), Modifier.feedSidePad(), read = item.slug in state.readSlugs, first = index == 0, lead = index == 0, glyph = if (index % 2 == 0) feedGlyphFor(item.slug) else null)
                            }
                        }
                        // The one-row skeleton and the end line exclude each other; the end line
                        // needs a finished, non-empty, error-free and online feed.
                        if (state.loadingMore) {
                            item {
                                ListSkeleton(
                                    if (column == ColumnFilter.Flash) SkeletonRowKind.Flash else SkeletonRowKind.Article,
                                    rows = 1,
                                )
                            }
                        } else if (state.atEnd && items.isNotEmpty() && state.lastError == null && !state.offline) {
                            item("end-line") {
                                Text(
                                    pick("没有更多了", "No more updates"),
                                    modifier = Modifier.fillMaxWidth().padding(vertical = Spacing.lg),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    textAlign = TextAlign.Center,
                                )
                            }
                        }
                    }
                }
            }
            // The pill is drawn over the list inside the refresh box, just under the top bar
            // inset.
            if (newCount > 0) {
                // Example: News while offline gives lead 1 + 3 = 4, so the newest item at feed
                // index 0 scrolls to row 4; a slug no longer in items scrolls to row 0.
                NewItemsPill(
                    newCount,
                    onClick = {
                        val slug = newestSlug
                        val target = if (slug != null) items.indexOfFirst { it.slug == slug } else -1
                        // Lazy rows above the feed items: the status line and, in News, the banner, ticker and daily module.
                        val lead = (if (state.offline || state.lastError != null) 1 else 0) + (if (column == ColumnFilter.News) 3 else 0)
                        scope.launch { listState.scrollToItem(if (target >= 0) target + lead else 0) }
                        newCount = 0
                        newestSlug = null
                    },
                    modifier = Modifier.align(Alignment.TopCenter).padding(top = topBarInset() + Spacing.sm),
                )
            }
        }
    }
}

// 新资讯吸顶提示：点击回到最新条目。
@Composable
private fun NewItemsPill(count: Int, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // A clickable Surface in primary colors that shows an up arrow and the localized count.
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = belrolorButtonShape,
        color = MaterialTheme.colorScheme.primary,
        contentColor = MaterialTheme.colorScheme.onPrimary,
        shadowElevation = 3.dp,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = Spacing.pageSide, vertical = Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
        ) {
            Icon(Icons.Filled.KeyboardArrowUp, contentDescription = null, modifier = Modifier.size(18.dp))
            Text(
                pick("$count 条新快讯", "$count new updates"),
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/**
 * 快讯日期分组头：左侧让出时间轴 rail 的宽度，这里只画日期字。
 */
@Composable
internal fun FlashDayHeader(date: String) {
    // The header starts after the rail's width so its date text lines up with the cards beside the
    // rail.
    val colors = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = FlashRailWidth, top = Spacing.lg, bottom = Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(date, style = MaterialTheme.typography.titleMedium, color = colors.onSurface)
    }
}

@Composable
private fun StatusBar(state: FlashUiState) {
    // Offline takes precedence over an error; with neither, the function returns and draws
    // nothing.
    val text = when {
        state.offline -> "离线，显示本地缓存"
        // lastError 仅在列表非空时走到这里，属非阻塞刷新失败，提示即可
        state.lastError != null -> state.lastError
        else -> null
    } ?: return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = Spacing.sm, bottom = Spacing.xs),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun Centered(content: @Composable () -> Unit) {
    // Fills the available area and centers the single empty or error state.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** 单列流水条目统一左右留白（pageSide）。 */
internal fun Modifier.feedSidePad(): Modifier = padding(horizontal = Spacing.pageSide)

// 接近列表末尾（剩 6 项内）时触发加载更多；同一状态只触发一次。
private suspend fun whenNearEnd(listState: LazyListState, onBottom: () -> Unit) {
    // The flow emits the near-end flag paired with the total row count. That count includes
    // header, status and skeleton rows. Example: with 20 rows and the last visible row at index
    // 14, 14 >= 20 - 6 is true. Because the pair is deduplicated, a grown count while still near
    // the end triggers another load, and an empty list never does.
    snapshotFlow {
        val layoutInfo = listState.layoutInfo
        val last = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
        (layoutInfo.totalItemsCount > 0 && last >= layoutInfo.totalItemsCount - 6) to layoutInfo.totalItemsCount
    }.distinctUntilChanged().collect { (nearEnd, _) ->
        if (nearEnd) onBottom()
    }
}

/**
 * Carousel over banner slides that rotates on a timer, sizes itself to the current image and
 * routes taps by link type.
 */
@Composable
private fun NewsBanner(
    banners: List<OpsBanner>,
    refreshing: Boolean,
    onOpen: (String) -> Unit,
    onOpenDailyList: () -> Unit,
) {
    val context = LocalContext.current
    // Slides are rebuilt only when the banner list changes.
    val slides = remember(banners) { bannerSlides(banners) }
    val pagerState = rememberPagerState(pageCount = { slides.size })
    // The loop restarts when the slide count changes and does nothing below two slides. bannerStep
    // decides each tick from the current page, the count and whether a scroll is in progress; null
    // skips the tick, and its jump flag chooses an instant scroll over an animated one.
    LaunchedEffect(pagerState, slides.size) {
        if (slides.size < 2) return@LaunchedEffect
        while (true) {
            delay(BannerRotateMillis)
            bannerStep(pagerState.currentPage, slides.size, pagerState.isScrollInProgress)?.let {
                if (it.jump) pagerState.scrollToPage(it.page) else pagerState.animateScrollToPage(it.page)
            }
        }
    }
    // 横幅尺寸跟随当前页图片的真实宽高比；图片未加载时比例记为 0。
    val configuration = LocalConfiguration.current
    // Ratios are keyed by image URL and filled by the image loader; as a state map, a new ratio
    // recomposes the banner at its new size.
    val ratios = remember { mutableStateMapOf<String, Float>() }
    // getOrElse falls back to the first slide when the current page is past the end of a shorter
    // slide list.
    val displayedSlide = slides.getOrElse(pagerState.currentPage) { slides.first() }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = Spacing.sm),
        contentAlignment = Alignment.TopCenter,
    ) {
        val available = maxWidth
        // The screen height from the configuration stands in for the viewport height in the size
        // calculation.
        val viewportHeight = configuration.screenHeightDp.dp
        // Until the current image reports its size, a ratio of 0 is passed to the size
        // calculation.
        val bannerSize = bannerBox(available, viewportHeight, ratios[displayedSlide.imageUrl] ?: 0f)
        Box(modifier = Modifier.size(bannerSize.width, bannerSize.height)) {
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.matchParentSize(),
            ) { page ->
                val slide = slides.getOrElse(page) { slides.first() }
                // Taps are disabled during a refresh, while the banner data may be changing.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clickable(enabled = !refreshing) {
                            openBannerSlide(context, slide, onOpen, onOpenDailyList)
                        },
                ) {
                    // The bundled backdrop is always drawn first, so a blank, slow or failed
                    // remote image still leaves a picture.
                    Image(
                        painter = painterResource(slide.backdropRes),
                        contentDescription = null,
                        modifier = Modifier.matchParentSize(),
                        contentScale = ContentScale.Crop,
                    )
                    // Remote images are fetched through proxyImageUrl and only for non-blank URLs.
                    if (slide.imageUrl.isNotBlank()) {
                        AsyncImage(
                            model = proxyImageUrl(slide.imageUrl),
                            contentDescription = null,
                            modifier = Modifier.matchParentSize(),
                            contentScale = ContentScale.Crop,
                            onState = { state ->
                                val success = state as? AsyncImagePainter.State.Success
                                val size = success?.painter?.intrinsicSize
                                if (size != null && size.width > 0f && size.height > 0f) {
                                    // Example: a 1200 by 400 image records a ratio of 3.0;
                                    // zero-sized or unsuccessful loads record nothing.
                                    ratios[slide.imageUrl] = size.width / size.height
                                }
                            },
                        )
                    }
                    // The mask stays clear down to 45 percent of the height, then darkens to 70
                    // percent black at the bottom so the title stays readable.
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            .background(
                                Brush.verticalGradient(
                                    0f to Color.Transparent,
                                    BannerMaskStart to Color.Transparent,
                                    1f to Color.Black.copy(alpha = BannerMaskInkAlpha),
                                ),
                            ),
                    )
                    // Blank titles are skipped; long ones are cut to two lines and kept clear of
                    // the dots on the right.
                    if (slide.title.isNotBlank()) {
                        Text(
                            slide.title,
                            modifier = Modifier
                                .align(Alignment.BottomStart)
                                .padding(Spacing.lg)
                                .padding(end = BannerTitleEndClearance),
                            color = onCoverInk,
                            style = MaterialTheme.typography.titleMedium,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            // Dots show only when there is more than one slide to page through.
            if (slides.size > 1) {
                BannerDots(
                    count = slides.size,
                    current = pagerState.currentPage,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(Spacing.lg),
                )
            }
        }
    }
}

@Composable
private fun BannerDots(count: Int, current: Int, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The current page's dot is fully opaque and the others use the dim alpha.
        repeat(count) { index ->
            Box(
                modifier = Modifier
                    .size(BannerDotSize)
                    .background(
                        color = onCoverInk.copy(alpha = if (index == current) BannerDotOnAlpha else BannerDotDimAlpha),
                        shape = CircleShape,
                    ),
            )
            // Gaps go only between dots, so the row's width is exactly count dots plus count minus
            // one gaps.
            if (index < count - 1) {
                Spacer(Modifier.width(BannerDotGap))
            }
        }
    }
}

private const val BannerDotDimAlpha = 0.45f
private const val BannerDotOnAlpha = 1.00f
private const val BannerMaskInkAlpha = 0.70f
private const val BannerMaskStart = 0.45f
/**
 * Auto-rotation waits six seconds between steps.
 */
private const val BannerRotateMillis = 6_000L

// 内置横幅底图：bannerBackdropArts 中的名称到 drawable 的映射。
private val builtinBackdropRes = mapOf(
    "banner_etf" to R.drawable.banner_etf,
    "banner_rwa" to R.drawable.banner_rwa,
)

// 后台没有可用横幅时的内置兜底轮播。
internal val builtinBannerSlides = bannerFallbackRows.map { it.toSlide() }

/**
 * BannerHeight and BannerWideBreakpoint are the values passed to bannerBoxSize with the width,
 * viewport height and ratio.
 */
private val BannerHeight = 180.dp
internal val BannerWideBreakpoint = 600.dp
private val BannerDotSize = 6.dp
private val BannerDotGap = 5.dp
// 标题右侧给圆点指示器让位。
private val BannerTitleEndClearance = 58.dp

// 后台横幅转成轮播页，底图按序号映射到内置资源。
internal fun bannerSlides(banners: List<OpsBanner>): List<BannerSlide> =
    bannerRows(banners).map { it.toSlide() }

/**
 * The backdrop drawable is resolved from the row's backdrop index when the slide is built.
 */
private fun BannerRow.toSlide(): BannerSlide =
    BannerSlide(title, imageUrl, linkUrl, builtinBackdrop(backdropIndex))

/**
 * A link without an article slug yields an empty string, which openBannerSlide treats as an
 * outside page.
 */
internal fun bannerTargetSlug(link: String): String = articleSlugOf(link).orEmpty()

internal fun bannerOpensDailyList(link: String): Boolean = isDailyListLink(link)

private fun openBannerSlide(
    context: Context,
    slide: BannerSlide,
    onOpen: (String) -> Unit,
    onOpenDailyList: () -> Unit,
) {
    // Routing order: daily-list links open the list, links carrying a slug open in the app, and
    // any other link opens as a web page.
    if (bannerOpensDailyList(slide.linkUrl)) {
        onOpenDailyList()
        return
    }
    val slug = bannerTargetSlug(slide.linkUrl)
    if (slug.isNotEmpty()) onOpen(slug) else openWebpage(context, slide.linkUrl)
}

/**
 * getValue throws for a name missing from builtinBackdropRes, and indexing throws for an index
 * outside bannerBackdropArts, so each index must name a mapped drawable.
 */
private fun builtinBackdrop(index: Int): Int = builtinBackdropRes.getValue(bannerBackdropArts[index])

/**
 * Dp values go to bannerBoxSize as raw doubles and come back as a DpSize.
 */
internal fun bannerBox(available: Dp, viewportHeight: Dp, ratio: Float): DpSize {
    val box = bannerBoxSize(available.value.toDouble(), viewportHeight.value.toDouble(), ratio.toDouble(), BannerHeight.value.toDouble(), BannerWideBreakpoint.value.toDouble())
    return DpSize(box.width.dp, box.height.dp)
}
