/*
 * Shows one series: a header with its title, optional summary and article count, then a numbered
 * list of its articles, each opened by slug. SeriesScreen builds a SeriesViewModel for the slug.
 * The view model's loader calls the app container's repository, and the screen collects the view
 * model's state with lifecycle awareness. From that state it draws a loading skeleton, an error
 * message with a retry button, or the list. SeriesItemRow draws each entry as a card with a
 * circled 1-based position, the title, and a meta line joining the date and the type label.
 */
package xyz.belrolor.app.ui.series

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import xyz.belrolor.app.container
import xyz.belrolor.app.data.ContentItem
import xyz.belrolor.app.i18n.pick
import xyz.belrolor.app.ui.common.BelrolorButton
import xyz.belrolor.app.ui.common.ListSkeleton
import xyz.belrolor.app.ui.common.SkeletonRowKind
import xyz.belrolor.app.ui.common.formatDate
import xyz.belrolor.app.ui.theme.LocalCardTokens
import xyz.belrolor.app.ui.theme.Spacing
import xyz.belrolor.app.ui.theme.topBarInset

/**
 * labelOf turns an item's eventType into display text and by default returns it unchanged. onOpen
 * receives the slug of the tapped article.
 */
@Composable
fun SeriesScreen(
    slug: String,
    onOpen: (contentSlug: String) -> Unit,
    modifier: Modifier = Modifier,
    labelOf: (String) -> String = { it },
) {
    val container = LocalContext.current.container()
    // The factory is remembered on slug and container, so a new one is built only when either
    // changes. viewModel uses the factory only when no view model exists yet for the key.
    val factory =
        remember(slug, container) {
            viewModelFactory {
                // The loader lambda captures container and passes whatever argument the view model
                // gives it to loadSeriesDetail.
                initializer { SeriesViewModel(slug) { container.repository.loadSeriesDetail(it) } }
            }
        }
    // One view model per series slug
    val vm: SeriesViewModel = viewModel(key = "series-$slug", factory = factory)
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED and
    // resumes when it returns.
    val state by vm.state.collectAsStateWithLifecycle()

    // Order matters: existing detail wins over loading and error, so a reload with data already
    // present keeps the list on screen. When detail is null, loading is false and error is null,
    // no branch matches and nothing is drawn.
    when {
        state.detail == null && state.loading ->
            ListSkeleton(
                kind = SkeletonRowKind.Plain,
                insetTop = topBarInset(),
                insetBottom = Spacing.xl,
            )
        state.detail == null && state.error != null ->
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The branch condition has already checked that error is non-null. The !! is
                    // needed because state is a delegated property and cannot be smart-cast.
                    Text(text = state.error!!, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(Spacing.md))
                    BelrolorButton(onClick = vm::retry) { Text(pick("重试", "Retry")) }
                }
            }
        state.detail != null -> {
            // Reading detail once into a local gives every item lambda below the same non-null
            // snapshot.
            val detail = state.detail!!
            LazyColumn(
                modifier = modifier.fillMaxSize(),
                contentPadding =
                    PaddingValues(
                        start = Spacing.pageSide,
                        end = Spacing.pageSide,
                        top = topBarInset(),
                        bottom = Spacing.xl,
                    ),
                verticalArrangement = Arrangement.spacedBy(Spacing.sm),
            ) {
                // Fixed string keys let the header keep its identity across recompositions.
                item(key = "head") {
                    Column(modifier = Modifier.padding(vertical = Spacing.md)) {
                        Text(detail.title, style = MaterialTheme.typography.headlineSmall)
                        // The summary and its spacer appear only for non-blank text, so a blank
                        // summary leaves no extra gap.
                        if (detail.summary.isNotBlank()) {
                            Spacer(Modifier.height(Spacing.xs))
                            Text(
                                detail.summary,
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        Spacer(Modifier.height(Spacing.xs))
                        // The count comes from detail.itemCount, not from the size of the items
                        // list.
                        Text(
                            pick(
                                "${detail.itemCount} 篇 · 按编排顺序阅读",
                                "${detail.itemCount} articles · in curated order",
                            ),
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // The empty message is added as its own item after the header. In that case
                // itemsIndexed below adds no rows.
                if (detail.items.isEmpty()) {
                    item(key = "empty") {
                        Column(
                            modifier = Modifier.fillParentMaxWidth().padding(top = Spacing.xxl),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                pick("本合集暂未收录文章", "No articles in this collection yet"),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
                // Rows are keyed by slug, so slugs must be unique within the list, because lazy
                // list keys may not repeat.
                itemsIndexed(detail.items, key = { _, it -> it.slug }) { index, item ->
                    SeriesItemRow(
                        no = index + 1,
                        item = item,
                        typeLabel = labelOf(item.eventType),
                        onClick = { onOpen(item.slug) },
                    )
                }
            }
        }
    }
}

@Composable
private fun SeriesItemRow(
    no: Int,
    item: ContentItem,
    typeLabel: String,
    onClick: () -> Unit,
) {
    // Card tokens from the composition local supply the corner radius and the container colour.
    val tokens = LocalCardTokens.current
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(tokens.cornerRadius),
        colors = CardDefaults.cardColors(containerColor = tokens.container),
    ) {
        Row(
            modifier = Modifier.padding(Spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The badge is a fixed 32dp circle, so the number is centred inside it.
            Surface(
                modifier = Modifier.size(32.dp),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.primaryContainer,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Text(
                        text = no.toString(),
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                    )
                }
            }
            Spacer(Modifier.width(Spacing.md))
            // weight(1f) gives the text column the width left after the badge and spacer. Long
            // titles therefore wrap to at most two lines and end with an ellipsis.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    item.title,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(Spacing.xs))
                val date = formatDate(item.publishedAt)
                // listOfNotNull drops a null date, and takeIf drops a blank label. If both are
                // missing, the meta text is empty. If only the label "Note" is present, the text
                // is just "Note" with no separator.
                val meta = listOfNotNull(date, typeLabel.takeIf { it.isNotBlank() }).joinToString(" · ")
                Text(
                    meta,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
