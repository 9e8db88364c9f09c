/*
 * Builds a search screen that gets a SearchViewModel from a factory wired to the app container and
 * renders its state as a query field above a result area. Typing goes to setQuery, the keyboard's
 * search action hides the keyboard and calls submit, and the close icon calls clear. The result
 * area shows exactly one of: a spinner, an error with retry, a no-results message, an empty prompt
 * or the result list. Scrolling near the end of the list calls loadMore through a derived flag.
 * Centered gives every non-list state the same padded, centred box.
 */
package xyz.belrolor.app.ui.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.launch
import xyz.belrolor.app.container
import xyz.belrolor.app.data.Bootstrap
import xyz.belrolor.app.data.tagWord
import xyz.belrolor.app.ui.common.ContentCard
import xyz.belrolor.app.ui.common.BelrolorButton
import xyz.belrolor.app.ui.theme.BelrolorColors
import xyz.belrolor.app.ui.theme.Spacing
import xyz.belrolor.app.ui.theme.systemBarBottomInset
import xyz.belrolor.app.ui.theme.topBarGlassInset

@Composable
fun SearchScreen(
    bootstrap: Bootstrap?,
    onOpen: (slug: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val appContainer = context.container()
    // The factory is remembered per appContainer, and viewModel() only runs the initializer when
    // no SearchViewModel exists yet for the current owner, so the lambdas are captured once per
    // ViewModel instance.
    val factory = remember(appContainer) {
        viewModelFactory {
            initializer {
                // Arguments in order: the container's http search function, a popular-tags loader,
                // a latest-articles loader and a search recorder, each closing over appContainer.
                SearchViewModel(appContainer.http::search, { limit -> loadPopularTags(appContainer, limit) }, { limit -> loadLatestArticles(appContainer, limit) }, { query -> recordSearch(appContainer, query) })
            }
        }
    }
    val viewModel: SearchViewModel = viewModel(factory = factory)
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest value.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()
    val keyboard = LocalSoftwareKeyboardController.current
    val focusRequester = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    // remember keeps the same Flow across recompositions so collection is not restarted; until the
    // first emission the empty set marks no card as read.
    val readSlugs by remember(appContainer) { appContainer.repository.readSlugs() }
        .collectAsStateWithLifecycle(initialValue = emptySet())
    val bookmarkSlugs by remember(appContainer) { appContainer.repository.bookmarkSlugs() }
        .collectAsStateWithLifecycle(initialValue = emptySet())

    // Focus the field as soon as the screen opens.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    // derivedStateOf recomposes readers only when the boolean flips, not on every scroll frame
    // that changes layoutInfo.
    val nearBottom by remember {
        derivedStateOf {
            // With nothing visible the index falls back to -1, which never meets the threshold.
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            val total = listState.layoutInfo.totalItemsCount
            // With 30 items the flag turns true once index 25 is visible (25 >= 30 - 5); with 0
            // items it stays false.
            total > 0 && last >= total - 5
        }
    }
    // Keyed on the flag, the effect relaunches only when it changes, so loadMore fires once per
    // entry into the last five items, not repeatedly while staying there.
    LaunchedEffect(nearBottom) { if (nearBottom) viewModel.loadMore() }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(top = topBarGlassInset()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.lg, vertical = Spacing.sm),
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // isError follows state.error even when results are still listed, while the error
            // message itself only shows when the list is empty.
            OutlinedTextField(
                value = state.query,
                onValueChange = viewModel::setQuery,
                modifier = Modifier.weight(1f).focusRequester(focusRequester),
                isError = state.error != null,
                placeholder = { Text("搜索感悟或标题…") },
                leadingIcon = {
                    Icon(
                        Icons.Outlined.Search,
                        contentDescription = null,
                        tint = BelrolorColors.MutedForeground,
                    )
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(
                    onSearch = { keyboard?.hide(); viewModel.submit() },
                ),
                trailingIcon = {
                    if (state.query.isNotEmpty()) {
                        // The clear button only exists while the query has text.
                        IconButton(onClick = viewModel::clear) {
                            Icon(
                                Icons.Outlined.Close,
                                contentDescription = "清空",
                                tint = BelrolorColors.MutedForeground,
                            )
                        }
                    }
                },
            )
        }

        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Branch order decides precedence: a running search beats an error, an error beats no
            // results, and once items exist every case falls through to the list, where the footer
            // shows progress instead.
            when {
                // Spinner while a search runs and nothing is listed yet.
                state.searching && state.items.isEmpty() ->
                    Centered { CircularProgressIndicator(color = BelrolorColors.Foreground) }

                state.error != null && state.items.isEmpty() ->
                    Centered {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // This branch is only reached when error is non-null, so the assertion
                            // holds.
                            Text(state.error!!, style = MaterialTheme.typography.bodyMedium)
                            Spacer(Modifier.height(Spacing.md))
                            // Retry calls submit again with the query still in the field.
                            BelrolorButton(onClick = viewModel::submit) { Text("重试") }
                        }
                    }

                state.searched && state.items.isEmpty() ->
                    Centered {
                        // Shows the trimmed query, matching the trim used for the length check
                        // below.
                        Text(
                            "没有找到包含「${state.query.trim()}」的内容",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }

                // A blank query or one shorter than 2 characters shows an empty prompt.
                state.query.trim().length < MIN_QUERY -> Centered {}

                else -> LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(
                        start = Spacing.lg, top = Spacing.lg, end = Spacing.lg,
                        bottom = Spacing.lg + systemBarBottomInset(),
                    ),
                    verticalArrangement = Arrangement.spacedBy(Spacing.md),
                ) {
                    // Keys are slugs, which keeps card identity and scroll position stable as
                    // pages append; Compose requires these keys to be unique within the list.
                    itemsIndexed(state.items, key = { _, it -> it.slug }) { index, item ->
                        ContentCard(
                            item = item,
                            tagLabel = { token -> tagWord(bootstrap, token) },
                            onOpenTag = {},
                            tagClickable = false,
                            onClick = { onOpen(item.slug) },
                            rail = false,
                            read = item.slug in readSlugs,
                            first = index == 0,
                        )
                    }
                    // The footer row counts in totalItemsCount, so while hasMore is true it shifts
                    // the nearBottom threshold by one item.
                    if (state.hasMore) {
                        item {
                            Box(
                                modifier = Modifier.fillMaxWidth().padding(Spacing.md),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The footer spinner shows only during a load; otherwise the row
                                // stays as an empty padded box.
                                if (state.searching) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(20.dp),
                                        strokeWidth = 2.dp,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Fills the available space with horizontal xl padding and centres the content, so short messages
 * and the empty prompt share one layout.
 */
@Composable
private fun Centered(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier.fillMaxSize().padding(horizontal = Spacing.xl),
        contentAlignment = Alignment.Center,
    ) { content() }
}
