/*
 * Shows the paged list of content under one tag, with a header above it. A view model keyed by the
 * tag fetches pages through the HTTP client's tagList and exposes one state object that drives
 * everything below. The repository's read-slug set is collected alongside it to mark items as
 * read. When the last visible row comes within five rows of the end, the screen asks the view
 * model for the next page. The body shows exactly one of four views: a loading skeleton, an error
 * with retry, an empty message, or the list.
 */
package xyz.belrolor.app.ui.tag

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import xyz.belrolor.app.container
import xyz.belrolor.app.data.Bootstrap
import xyz.belrolor.app.data.tagWord
import xyz.belrolor.app.i18n.currentLang
import xyz.belrolor.app.i18n.pick
import xyz.belrolor.app.ui.common.ContentCard
import xyz.belrolor.app.ui.common.BelrolorButton
import xyz.belrolor.app.ui.common.ListSkeleton
import xyz.belrolor.app.ui.common.SkeletonRowKind
import xyz.belrolor.app.ui.theme.Spacing
import xyz.belrolor.app.ui.theme.systemBarBottomInset
import xyz.belrolor.app.ui.theme.topBarInset

const val TAG_EMPTY = "\u8fd9\u4e2a\u6807\u7b7e\u4e0b\u6682\u65f6\u6ca1\u6709\u5185\u5bb9"
/**
 * The view model's error text is compared against this constant to choose the localized failure
 * message.
 */
const val TAG_FETCH_FAILED = "\u52a0\u8f7d\u5931\u8d25"
const val TAG_PAGE_TITLE = "\u6807\u7b7e"
const val TAG_SORT_HINT = "\u6309\u53d1\u5e03\u65f6\u95f4\u5012\u5e8f \u00b7 \u65b0\u5728\u524d"

/** The tag landing page: a paged list of the content under one tag. */
@Composable
fun TagScreen(
    tag: String,
    bootstrap: Bootstrap?,
    onOpen: (String) -> Unit,
    onOpenTag: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val container = LocalContext.current.container()
    // Read once per composition, so the header and every card label use the same language.
    val screenLang = currentLang
    // One view model per tag, so opening another tag gets its own list.
    val vm: TagViewModel = viewModel(
        key = "tag-$tag",
        factory = remember(container, tag) {
            // The factory is remembered per container and tag, so a new one is built only when
            // either changes.
            viewModelFactory {
                initializer {
                    // The view model gets the fetch function as a reference, so this screen never
                    // calls the HTTP client itself.
                    TagViewModel(tag, container.http::tagList)
                }
            }
        },
    )
    val state by vm.state.collectAsStateWithLifecycle()

    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // The set starts empty, so no card is marked read until the repository's first emission
    // arrives.
    val readSlugs by remember(container) {
        container.repository.readSlugs()
    }.collectAsStateWithLifecycle(initialValue = emptySet())
    val bookmarkSlugs by remember(container) {
        container.repository.bookmarkSlugs()
    }.collectAsStateWithLifecycle(initialValue = emptySet())

    // True once the last visible item is within five of the end of the list.
    val nearBottom by remember {
        derivedStateOf {
            val total = listState.layoutInfo.totalItemsCount
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            // For example, 40 items with index 35 as the last visible gives 35 >= 35, which is
            // true. With zero items it stays false, so an empty list never triggers paging.
            total > 0 && last >= total - 5
        }
    }
    // The effect is keyed on the boolean, so loadMore runs only when nearBottom turns true, not on
    // every scroll frame. A page that appends rows pushes the end away, and the next approach
    // triggers it again.
    LaunchedEffect(nearBottom) {
        if (nearBottom) vm.loadMore()
    }

    Column(
        modifier
            .fillMaxSize()
            .padding(top = topBarInset()),
    ) {
        Column(
            Modifier.padding(horizontal = Spacing.pageSide, vertical = Spacing.sm),
        ) {
            Text(tagWord(bootstrap, tag, screenLang), style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(2.dp))
            Text(
                pick(TAG_SORT_HINT, "Newest first"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Box(Modifier.fillMaxSize()) {
            when {
                // Branch order matters: a first load shows the skeleton even if an error is set.
                // Once items exist, errors and loading fall through to the list.
                state.loading && state.items.isEmpty() -> ListSkeleton(
                    SkeletonRowKind.Plain,
                )
                state.error != null && state.items.isEmpty() -> Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        val message = if (state.error == TAG_FETCH_FAILED) {
                            pick(TAG_FETCH_FAILED, "Couldn't load this tag")
                        } else {
                            // Any other error text is shown as is. orEmpty only turns the nullable
                            // type into text.
                            state.error.orEmpty()
                        }
                        Text(message, style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(Spacing.md))
                        // Retry is handed to the view model. Its next state decides which branch
                        // shows.
                        BelrolorButton(onClick = vm::retry) { Text(pick("重试", "Retry")) }
                    }
                }
                // The empty message needs settled. An empty list that is not yet settled falls
                // through to an empty LazyColumn instead.
                state.settled && state.items.isEmpty() -> Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            pick(TAG_EMPTY, "Nothing under this tag yet"),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Spacer(Modifier.height(Spacing.xs))
                        Text(
                            tag,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                else -> LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(
                        start = Spacing.pageSide,
                        end = Spacing.pageSide,
                        top = Spacing.md,
                        bottom = Spacing.lg + systemBarBottomInset(),
                    ),
                    verticalArrangement = Arrangement.spacedBy(Spacing.md),
                ) {
                    // Items are keyed by slug, so rows keep their state when pages are appended.
                    // Compose rejects duplicate keys, so slugs must be unique across pages.
                    itemsIndexed(state.items, key = { _, it -> it.slug }) { index, item ->
                        ContentCard(
                            item = item,
                            tagLabel = { tagWord(bootstrap, it, screenLang) },
                            onOpenTag = onOpenTag,
                            tagClickable = true,
                            onClick = { onOpen(item.slug) },
                            rail = false,
                            read = item.slug in readSlugs,
                            first = index == 0,
                        )
                    }
                    // This trailing slot exists while more pages remain and counts toward
                    // totalItemsCount, which nearBottom reads. It shows one skeleton row only
                    // while a load is running and is empty otherwise.
                    if (state.hasMore) item {
                        if (state.loading) ListSkeleton(SkeletonRowKind.Plain, rows = 1)
                    }
                }
            }

        }
    }
}
