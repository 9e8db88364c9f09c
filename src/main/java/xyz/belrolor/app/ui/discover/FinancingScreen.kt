/*
 * Shows a pull-to-refreshable list of funding rounds whose pages come from a FinancingViewModel
 * built around loadFinancingPage. FinancingScreen reads the view model's state and picks one of
 * four views: a skeleton, an error with retry, an empty state, or the list. The view model is
 * asked for more items whenever the list's last visible item gets near the end. Each list item is
 * drawn by FinancingRow, which hides empty fields and layers a remote logo over a monogram.
 */
package xyz.belrolor.app.ui.discover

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import coil3.compose.AsyncImage
import kotlinx.coroutines.flow.distinctUntilChanged
import xyz.belrolor.app.R
import xyz.belrolor.app.container
import xyz.belrolor.app.data.FinancingItem
import xyz.belrolor.app.i18n.getCurrentLang
import xyz.belrolor.app.ui.common.EmptyState
import xyz.belrolor.app.ui.common.BelrolorButton
import xyz.belrolor.app.ui.common.ListSkeleton
import xyz.belrolor.app.ui.common.MonogramAvatar
import xyz.belrolor.app.ui.common.SkeletonRowKind
import xyz.belrolor.app.ui.common.dividerThickness
import xyz.belrolor.app.ui.common.epochMonthDay
import xyz.belrolor.app.ui.detail.proxyImageUrl
import xyz.belrolor.app.ui.theme.Spacing
import xyz.belrolor.app.ui.theme.capsuleBarBottomInset
import xyz.belrolor.app.ui.theme.dividerColor
import xyz.belrolor.app.ui.theme.topBarInset

/**
 * Discover tab listing newly reported funding rounds: company logo, name, amount, investors,
 * industry and the report date (月-日).
 *
 * A visibility snapshotFlow asks for more items near the end of the list, and PullToRefreshBox
 * pulls to refresh. The content padding carries the top-bar inset and the capsule-bar bottom
 * inset.
 */
@Composable
fun FinancingScreen(modifier: Modifier = Modifier) {
    // The container supplies the data source that the page loader captures.
    val container = LocalContext.current.container()
    // The factory is keyed on the container, so it is only rebuilt when a different container
    // comes back; the loader lambda takes the requested limit and passes it to loadFinancingPage
    // with that container.
    val factory = remember(container) {
        viewModelFactory {
            initializer { FinancingViewModel({ limit -> loadFinancingPage(container, limit) }) }
        }
    }
    // The fixed key "financing" makes every call from this screen return the same stored view
    // model, so loaded pages and paging state survive recomposition.
    val vm: FinancingViewModel = viewModel(key = "financing", factory = factory)
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so state
    // changes made in the background show up when the screen returns.
    val ui by vm.state.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()
    // The language is read once here and passed to every discoverCopy and financingCountLine call
    // in the list.
    val lang = getCurrentLang()

    // Load more when nearing the end of the list.
    LaunchedEffect(listState) {
        // The predicate is re-evaluated whenever the list layout changes, and distinctUntilChanged
        // lets loadMore fire only when it flips from false to true, not on every scroll frame.
        snapshotFlow {
            // When nothing is visible, -1 keeps the comparison below false.
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            // The count includes the header and footer rows, not just financing rows. With 30 rows
            // and the last visible index at 24, 24 >= 24 is true and more are requested. The
            // totalItemsCount > 0 check keeps an empty layout (-1 >= -6) from counting as near the
            // end.
            last >= listState.layoutInfo.totalItemsCount - 6 && listState.layoutInfo.totalItemsCount > 0
        }.distinctUntilChanged().collect { near -> if (near) vm.loadMore() }
    }

    Column(modifier.fillMaxSize()) {
        PullToRefreshBox(
            isRefreshing = ui.refreshing,
            onRefresh = vm::refresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            // Branch order matters: the skeleton and the full-screen error only apply before the
            // first successful load, and after that an error only shows as the status line inside
            // the list.
            when {
                // The skeleton gets the same top and bottom insets as the list, so the first rows
                // take the same place.
                !ui.loaded && ui.refreshing -> ListSkeleton(
                    SkeletonRowKind.Financing,
                    insetTop = topBarInset(),
                    insetBottom = capsuleBarBottomInset(),
                )

                // This branch is only reached when lastError is non-null, so the error text shown
                // here is the view model's own message.
                !ui.loaded && ui.lastError != null -> Centered {
                    EmptyState(
                        icon = Icons.Outlined.CloudOff,
                        title = discoverCopy(ui.lastError!!, lang),
                        action = {
                            BelrolorButton(onClick = vm::refresh) {
                                // Retry calls the same refresh as pulling down.
                                Text(stringResource(R.string.common_retry))
                            }
                        },
                    )
                }

                // This is reached once the data has loaded with no items, or when nothing has
                // loaded and there is neither a refresh running nor an error.
                ui.items.isEmpty() -> Centered {
                    EmptyState(
                        icon = Icons.Outlined.AccountBalance,
                        title = discoverCopy("暂时没有融资数据", lang),
                        hint = discoverCopy("下拉可以重新拉一次", lang),
                    )
                }

                else -> LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(
                        start = Spacing.pageSide,
                        top = topBarInset(),
                        end = Spacing.pageSide,
                        bottom = capsuleBarBottomInset(),
                    ),
                ) {
                    // The count line is built from the number of items loaded so far, so it grows
                    // as pages are added.
                    item(key = "count-line") {
                        Text(
                            text = financingCountLine(ui.items.size, lang),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = Spacing.sm, bottom = Spacing.xs),
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // The status line appears above the rows. It shows lastError when there is one
                    // and otherwise a fixed offline message, so items already loaded stay visible
                    // when a later load fails.
                    if (ui.offline || ui.lastError != null) {
                        item(key = "status-line") {
                            Text(
                                text = discoverCopy(ui.lastError ?: "网络不可用，显示的是已拉到的数据", lang),
                                modifier = Modifier
                                    .padding(bottom = Spacing.xs),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                    }
                    // Rows are keyed by item.id, which Compose requires to be unique within the
                    // list. Passing first for index 0 drops the divider above the top row.
                    itemsIndexed(ui.items, key = { _, item -> item.id }) { index, item ->
                        FinancingRow(item = item, first = index == 0)
                    }

                    // The loading indicator takes priority over the end line, so the end line only
                    // shows once loading has stopped and atEnd is set.
                    if (ui.loadingMore) {
                        item(key = "more") { ListLoadingMoreIndicator() }
                    } else if (ui.atEnd && ui.items.isNotEmpty()) {
                        item(key = "end-line") {
                            Text(
                                text = discoverCopy("到这里就是全部融资了", lang),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = Spacing.md, bottom = Spacing.sm),
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** One financing row: logo · company + amount · investors · industry + publish date (月-日). */
@Composable
internal fun FinancingRow(item: FinancingItem, first: Boolean, modifier: Modifier = Modifier) {
    // The color scheme is read once and shared by every Text in the row.
    val colors = MaterialTheme.colorScheme
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = Spacing.md),
    ) {
        // Subtle divider between rows, sitting inside the vertical padding.
        if (!first) {
            HorizontalDivider(
                thickness = dividerThickness,
                color = dividerColor(),
            )
        }
        // This spacer is drawn even for the first row, so every row has the same space above its
        // content.
        Spacer(Modifier.height(Spacing.md))

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            // Logo: monogram underneath, remote image on top when there is one.
            Box(
                modifier = Modifier
                    .size(LogoSize)
                    .clip(CircleShape),
            ) {
                // The monogram is drawn first, so it shows behind the logo and stays as the only
                // image when pic is blank.
                MonogramAvatar(item.title, LogoSize)
                // A pic made only of whitespace counts as empty, and the trimmed value is what
                // goes to proxyImageUrl.
                if (item.pic.trim().isNotEmpty()) {
                    // The image is the same size as the monogram and is clipped to the same circle
                    // by the parent Box, so it covers the monogram exactly.
                    AsyncImage(
                        model = proxyImageUrl(item.pic.trim()),
                        contentDescription = "${item.title} logo",
                        modifier = Modifier.size(LogoSize),
                    )
                }
            }

            Spacer(Modifier.width(Spacing.md))

            Column(modifier = Modifier.weight(1f)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weight lets the title take the space the amount does not use and shorten
                    // itself with an ellipsis, so the amount is never pushed off the row.
                    Text(
                        text = item.title,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                        color = colors.onSurface,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A blank amount drops both the gap and the text, so the title runs to the
                    // edge.
                    if (item.money.isNotBlank()) {
                        Spacer(Modifier.width(Spacing.sm))
                        Text(
                            text = item.money,
                            style = MaterialTheme.typography.titleMedium,
                            color = colors.primary,
                            maxLines = 1,
                        )
                    }
                }

                // The investor line and the gap above it are skipped when blank, and long investor
                // lists are cut at two lines.
                if (item.invest.isNotBlank()) {
                    Spacer(Modifier.height(Spacing.xs))
                    Text(
                        text = item.invest,
                        style = MaterialTheme.typography.bodyMedium,
                        color = colors.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                Spacer(Modifier.height(Spacing.xs))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Whether or not the industry is shown, something with weight 1f fills the
                    // left side, so the date always sits at the right edge.
                    if (item.field.isNotBlank()) {
                        Text(
                            text = item.field,
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.labelMedium,
                            color = colors.primary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    } else {
                        Spacer(Modifier.weight(1f))
                    }
                    Spacer(Modifier.width(Spacing.sm))
                    // The date is formatted with the language read again inside the row, not the
                    // value read by FinancingScreen.
                    Text(
                        text = epochMonthDay(item.time, getCurrentLang()),
                        style = MaterialTheme.typography.labelMedium,
                        color = colors.onSurfaceVariant,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * This one size sets the clip box, the monogram and the image, so changing it keeps all three
 * aligned.
 */
private val LogoSize = 44.dp
