package xyz.belrolor.app.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.launch
import xyz.belrolor.app.container
import xyz.belrolor.app.data.Bootstrap
import xyz.belrolor.app.data.ContentItem
import xyz.belrolor.app.data.PopularTag
import xyz.belrolor.app.data.tagWord
import xyz.belrolor.app.i18n.AppLang
import xyz.belrolor.app.i18n.getCurrentLang
import xyz.belrolor.app.i18n.pick
import xyz.belrolor.app.ui.common.ContentCard
import xyz.belrolor.app.ui.common.dividerThickness
import xyz.belrolor.app.ui.common.BelrolorButton
import xyz.belrolor.app.ui.common.ListSkeleton
import xyz.belrolor.app.ui.common.SkeletonRowKind
import xyz.belrolor.app.ui.common.hashtagText
import xyz.belrolor.app.ui.common.tagTokenLabel
import xyz.belrolor.app.ui.theme.Spacing
import xyz.belrolor.app.ui.theme.actionInk
import xyz.belrolor.app.ui.theme.dividerColor
import xyz.belrolor.app.ui.theme.hotRankBrush
import xyz.belrolor.app.ui.theme.isLightSurface
import xyz.belrolor.app.ui.theme.systemBarBottomInset

const val HOT_RANK_TITLE = "热门榜"
const val RETRY_LABEL = "重试"
const val SEARCH_CANCEL = "取消"
const val SEARCH_HISTORY_CLEAR = "清空"
const val SEARCH_HISTORY_TITLE = "搜索记录"
const val SEARCH_NO_RESULT = "没有找到包含「%1\$s」的内容"
const val TAG_WALL_TITLE = "热门标签"

/** Top: a text-pill searchbox · Cancel; middle: popular-tag wall; under a
 *  divider the results list (empty query → search history, then the search hot
 *  rank). Search actions close the keyboard; the IME search key submits.
 *  The popular-tag wall is owned here (`vm.loadTags()`) and shown only while
 *  the query is blank; the divider sits under it. */
@Composable
fun SearchPlate(bootstrap: Bootstrap, onDismiss: () -> Unit, onOpen: (String) -> Unit, onOpenTag: (String) -> Unit, modifier: Modifier = Modifier) {
    val c = LocalContext.current.container()
    // Read the language here: the LazyListScope block below isn't @Composable.
    val lang = getCurrentLang()
    // The factory is rebuilt only when the container changes.
    val factory = remember(c) {
        viewModelFactory {
            initializer { SearchViewModel(c.http::search, { limit -> loadPopularTags(c, limit) }, { limit -> loadLatestArticles(c, limit) }, { query -> recordSearch(c, query) }) }
        }
    }
    // The fixed key returns the same instance for this owner on every open. The factory runs only
    // when no instance exists yet.
    val vm: SearchViewModel = viewModel(key = "search-plate", factory = factory)
    val state by vm.state.collectAsStateWithLifecycle()
    // The scroll state is kept across recompositions. nearEnd reads its layout info.
    val listState = androidx.compose.foundation.lazy.rememberLazyListState()

    // Each open starts fresh: clear the query, load tags and hot items, focus the field.
    val keyboard = LocalSoftwareKeyboardController.current
    val focus = remember { FocusRequester() }
    // The view model outlives this composable, so clear() runs first to drop the last query before
    // tags and hot items reload. Focus is requested last, after the other calls return.
    LaunchedEffect(Unit) {
        vm.clear()
        vm.loadTags()
        vm.loadHot()
        focus.requestFocus()
    }
    // Read slugs mark result rows; the search history comes from settings, and the scope clears it.
    val readSlugs by remember(c) { c.repository.readSlugs() }.collectAsStateWithLifecycle(emptySet())
    val history by remember(c) { c.settings.searchHistory }.collectAsStateWithLifecycle(emptyList())
    val scope = rememberCoroutineScope()

    // Infinite scroll: load more once the last visible row is within 5 of the end.
    val nearEnd by remember {
        // derivedStateOf recomposes readers only when the boolean changes, not on every layout
        // pass of the list.
        androidx.compose.runtime.derivedStateOf {
            val info = listState.layoutInfo
            val lastVisible = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            val total = info.totalItemsCount
            // The total > 0 check stops an empty list from counting as near the end, since
            // lastVisible is then -1 and -1 >= -5 would pass. With 20 rows the load starts once
            // row index 15 is visible.
            total > 0 && lastVisible >= total - 5
        }
    }
    // This effect restarts only when nearEnd flips. A load fires each time the list reaches the
    // end zone, not on every scroll frame while it stays there.
    LaunchedEffect(nearEnd) { if (nearEnd) vm.loadMore() }

    // The background is filled so content underneath does not show through the plate.
    Column(modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // Reads as a search box: a magnifier-led text pill + a flat "Cancel" —
        // no submit button (the IME search key submits).
        Row(
            Modifier.fillMaxWidth()
                .statusBarsPadding()
                .padding(start = Spacing.pageSide, top = Spacing.sm, end = Spacing.md),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            // The pill takes all width left over after Cancel.
            SearchPill(
                query = state.query,
                onValueChange = vm::setQuery,
                onSubmit = { keyboard?.hide(); vm.submit() },
                focus = focus,
                modifier = Modifier.weight(1f),
            )
            Text(
                pick("取消", "Cancel"),
                style = MaterialTheme.typography.bodyMedium,
                color = actionInk(),
                modifier = Modifier
                    .clip(RoundedCornerShape(Spacing.sm))
                    .clickable {
                        // The keyboard is hidden before dismissing so it does not stay up over the
                        // next screen.
                        keyboard?.hide()
                        onDismiss()
                    }
                    .padding(horizontal = Spacing.xs, vertical = Spacing.sm),
            )
        }

        // Popular tags, shown only while the query is blank. Tapping one opens
        // that tag's result list.
        if (state.query.isBlank() && state.tags.isNotEmpty()) {
            // TagWall filters again and may draw nothing. The spacer and divider below are drawn
            // either way.
            TagWall(state.tags, { tag -> keyboard?.hide(); onOpenTag(tag.tag) })
        }
        Spacer(Modifier.height(Spacing.sm))
        HorizontalDivider(thickness = dividerThickness, color = dividerColor())

        Box(Modifier.fillMaxSize()) {
            // Length is counted after trimming. "a " is 1 character, so it never shows the
            // no-result text and falls through to the list.
            val queryTooShort = state.query.trim().length < MIN_QUERY
            // Order decides precedence. An error hides the list only when there is nothing to
            // show, and the no-result text needs a finished search on a query of at least 2
            // characters.
            when {
                state.error != null && state.items.isEmpty() -> Centered {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(state.error!!, style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(Spacing.md))
                        BelrolorButton(onClick = vm::submit, content = { Text(RETRY_LABEL) })
                    }
                }
                state.searched && state.items.isEmpty() && !queryTooShort -> Centered {
                    Text(
                        if (getCurrentLang() == AppLang.En) "No results for “${state.query.trim()}”" else SEARCH_NO_RESULT.format(state.query.trim()),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(
                        start = Spacing.pageSide,
                        top = Spacing.md,
                        end = Spacing.pageSide,
                        bottom = Spacing.lg + systemBarBottomInset(),
                    ),
                    verticalArrangement = Arrangement.spacedBy(Spacing.md),
                ) {
                    // Query empty → a merged "搜索记录" wall of the search-history chips;
                    // tap one to re-run.
                    if (state.query.isBlank() && history.isNotEmpty()) {
                        // Clearing runs in this composable's scope, so it is cancelled if the
                        // plate leaves composition before it completes.
                        item { SearchHistoryBlock(history, { t -> keyboard?.hide(); vm.start(t) }, { scope.launch { clearSearchHistory(c) } }) }
                    }
                    // The "热门榜"; tap a row to open it.
                    if (state.query.isBlank() && state.hot.isNotEmpty()) {
                        item { HotRank(state.hot, { slug -> keyboard?.hide(); onOpen(slug) }) }
                    }
                    // The full skeleton shows only before the first result arrives. Later pages
                    // use the one-row footer instead, so loaded cards are not replaced.
                    if (state.searching && state.items.isEmpty()) item { ListSkeleton(SkeletonRowKind.Flash) }
                    // Rows are keyed by slug, so state.items must never hold the same slug twice.
                    // LazyColumn throws on duplicate keys.
                    itemsIndexed(state.items, key = { _, item -> item.slug }) { index, item ->
                        ContentCard(
                            item,
                            { token -> tagWord(bootstrap, token, lang) },
                            { tag -> keyboard?.hide(); onOpenTag(tag) },
                            true,
                            { keyboard?.hide(); onOpen(item.slug) },
                            rail = false,
                            read = item.slug in readSlugs,
                            first = index == 0,
                        )
                    }
                    // The footer row exists whenever hasMore is true but is empty unless a page is
                    // loading. It still counts in totalItemsCount, so nearEnd measures against it
                    // too.
                    if (state.hasMore) item { if (state.searching) ListSkeleton(SkeletonRowKind.Flash, rows = 1) }
                }
            }
        }
    }
}

/** The search entry — a `Search` icon and a text field on a flat, hairline-ring
 *  pill. The IME search key submits; an empty field shows a grey placeholder. */
private const val PILL_PLACEHOLDER = "搜标题、摘要或正文里的词"
/**
 * The fill is a faint onBackground wash, so it works on light and dark themes alike.
 */
private const val PillFillAlpha = 0.06f
private const val PillRimAlpha = 0.3f
/**
 * The height is fixed so the pill does not resize when the placeholder and the typed text differ.
 */
private val PillHeight = 44.dp
private val PillIconSize = 18.dp
private val PillRimWidth = 0.5.dp
private val HotRankIconSize = 16.dp

@Composable
private fun SearchPill(query: String, onValueChange: (String) -> Unit, onSubmit: () -> Unit, focus: FocusRequester, modifier: Modifier = Modifier) {
    Row(
        modifier.height(PillHeight)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.onBackground.copy(alpha = PillFillAlpha))
            .border(
                PillRimWidth,
                MaterialTheme.colorScheme.outline.copy(alpha = PillRimAlpha),
                CircleShape,
            )
            .padding(horizontal = Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        Icon(
            Icons.Filled.Search,
            null,
            Modifier.size(PillIconSize),
            tint = MaterialTheme.colorScheme.outline,
        )
        // Hand-rolled field with a primary-colour caret.
        Box(Modifier.weight(1f)) {
            // Grey placeholder while the field is empty.
            if (query.isEmpty()) Text(
                pick(PILL_PLACEHOLDER, "Search titles, summaries or body text"),
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The field is drawn over the placeholder in the same Box. The bare decorationBox adds
            // no padding, so both start at the same x.
            BasicTextField(
                value = query,
                onValueChange = onValueChange,
                singleLine = true,
                maxLines = 1,
                modifier = Modifier.fillMaxWidth().focusRequester(focus),
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onSubmit() }),
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                decorationBox = { innerTextField -> innerTextField() },
            )
        }
    }
}

/** Popular-tag wall — tags with a label and a `:` token, shown as flat hashtag links
 *  that wrap to as many rows as they need. Tapping one picks that tag. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TagWall(tags: List<PopularTag>, onPick: (PopularTag) -> Unit, modifier: Modifier = Modifier) {
    // Only tags with a non-empty label and a ':' in the tag are shown. If none qualify, the whole
    // wall, title included, is skipped.
    val rows = tags.filter { it.label.isNotEmpty() && it.tag.contains(':') }
    if (rows.isEmpty()) return
    Column(
        modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.pageSide, vertical = Spacing.md),
    ) {
        Text(
            pick("热门标签", "Trending tags"),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(Spacing.xs))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Spacing.md),
            verticalArrangement = Arrangement.spacedBy(Spacing.xs),
        ) {
            rows.forEach { tag ->
                val label = hashtagText(if (getCurrentLang() == AppLang.En) tagTokenLabel(tag.tag) else tag.label)
                Text(
                    label,
                    style = MaterialTheme.typography.bodyMedium,
                    color = actionInk(),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .clip(RoundedCornerShape(Spacing.sm))
                        .clickable { onPick(tag) }
                        .padding(horizontal = Spacing.xs, vertical = Spacing.sm),
                )
            }
        }
    }
}

/** Search-history chips merged into one wall (no pill outline) with a right-aligned
 *  "清空". Tap a chip to re-run it; 清空 drops the whole list. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SearchHistoryBlock(history: List<String>, onPick: (String) -> Unit, onClear: () -> Unit, modifier: Modifier = Modifier) {
    // Blank entries are dropped. If all are blank, nothing renders, including the Clear action.
    val entries = history.filter { it.isNotBlank() }
    if (entries.isEmpty()) return
    Column(modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text(pick("搜索记录", "Recent searches"), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.weight(1f))
            Text(
                pick(SEARCH_HISTORY_CLEAR, "Clear"),
                style = MaterialTheme.typography.labelMedium,
                color = actionInk(),
                modifier = Modifier
                    .clip(RoundedCornerShape(Spacing.sm))
                    .clickable(onClick = onClear)
                    .padding(horizontal = Spacing.xs, vertical = Spacing.sm),
            )
        }
        Spacer(Modifier.height(Spacing.xs))
        // Flat tappable chips, like 热门标签 — no pill outline, just `actionInk` text with
        // breathing room that re-runs the search on tap.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Spacing.md),
            verticalArrangement = Arrangement.spacedBy(Spacing.xs),
        ) {
            entries.forEach { text ->
                Text(
                    text,
                    style = MaterialTheme.typography.bodyMedium,
                    color = actionInk(),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .clip(RoundedCornerShape(Spacing.sm))
                        .clickable { onPick(text) }
                        .padding(horizontal = Spacing.xs, vertical = Spacing.sm),
                )
            }
        }
    }
}

/** The search-screen 热门榜 — a flame icon and title washed with the hot-rank brush,
 *  then the first six items, numbered. Tapping a row opens it. */
@Composable
private fun HotRank(list: List<ContentItem>, onOpen: (String) -> Unit, modifier: Modifier = Modifier) {
    val light = MaterialTheme.colorScheme.background.isLightSurface()
    // Brush for the flame icon and the title, picked by surface lightness.
    val rankBrush = hotRankBrush(light)
    // At most six rows are shown, numbered 1 to 6 from the list order.
    val items = list.take(6)
    // An empty list draws no header, so the rank never appears as a bare title.
    if (items.isEmpty()) return
    Column(modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.xs)) {
            // The flame is painted in the brush by drawing it over the icon with SrcIn.
            Image(
                rememberVectorPainter(Icons.Filled.LocalFireDepartment),
                null,
                Modifier.size(HotRankIconSize).graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen).drawWithContent {
                    // Content is drawn first so SrcIn has icon pixels to keep. The rect then
                    // paints the brush only where the flame is opaque.
                    drawContent()
                    drawRect(rankBrush, blendMode = BlendMode.SrcIn)
                },
            )
            // The title uses the same brush as the flame, so both follow the surface lightness.
            Text(pick(HOT_RANK_TITLE, "Trending"), style = MaterialTheme.typography.labelMedium.copy(brush = rankBrush))
        }
        Spacer(Modifier.height(Spacing.sm))
        items.forEachIndexed { i, it ->
            Row(
                // Tappable wholesale (the whole row, not just the title): clip the press ripple
                // to a rounded rect so the wash hugs the block instead of bleeding edge-to-edge.
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(Spacing.sm))
                    .clickable { onOpen(it.slug) }
                    .padding(vertical = Spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            ) {
                // The number is i + 1, so the first row reads 1.
                Text("${i + 1}", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(it.title, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

@Composable
private fun Centered(content: @Composable () -> Unit) {
    // Side padding keeps centred messages off the screen edges.
    Box(Modifier.fillMaxSize().padding(horizontal = Spacing.pageSide), contentAlignment = Alignment.Center) { content() }
}
