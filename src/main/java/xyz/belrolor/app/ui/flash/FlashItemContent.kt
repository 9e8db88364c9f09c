/*
 * Draws one row of the feed list: a card grouped by day for the Flash column, or a plain article
 * card for any other column. Item takes the list's item scope and an index into items, and the
 * previous entry in shown decides whether a day header goes first. Read status comes from
 * readSlugs in the shared UI state, and clicks go out through onOpen and onOpenTag.
 */
package xyz.belrolor.app.ui.flash

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import xyz.belrolor.app.data.Bootstrap
import xyz.belrolor.app.data.ContentItem
import xyz.belrolor.app.i18n.AppLang
import xyz.belrolor.app.ui.common.ArticleCard
import xyz.belrolor.app.ui.common.ContentCard
import xyz.belrolor.app.ui.common.FeedGlyph
import xyz.belrolor.app.ui.common.accentRow
import xyz.belrolor.app.ui.common.dayKey
import xyz.belrolor.app.ui.common.feedGlyphFor
import xyz.belrolor.app.ui.common.yearDay

class FlashItemContent(
    private val items: List<ContentItem>,
    private val column: ColumnFilter,
    private val shown: List<ContentItem>,
    private val state: State<FlashUiState>,
    private val bootstrap: Bootstrap?,
    private val feedLang: AppLang,
    private val onOpenTag: (String) -> Unit,
    private val onOpen: (String) -> Unit,
) {

    @Composable
    fun Item(scope: LazyItemScope, i: Int) {
        val item = items[i]
        val feedState = state.value
        // Reading state.value inside the composable makes the row recompose when readSlugs
        // changes.
        val read = item.slug in feedState.readSlugs
        if (column == ColumnFilter.Flash) {
            val dayKey = dayKey(item.publishedAt)
            // At index 0 getOrNull gives null, and it also does so if i - 1 lies past the end of
            // shown.
            val prevKey = shown.getOrNull(i - 1)?.let { dayKey(it.publishedAt) }
            // A header is drawn only when the day changes; for rows on days A, A, B, headers
            // appear at rows 0 and 2.
            val sameDay = dayKey == prevKey
            Column(
                modifier = with(scope) { Modifier.animateItem() }.feedSidePad(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                if (!sameDay) {
                    FlashDayHeader(yearDay(item.publishedAt))
                }
                // Keyed on bootstrap and feedLang, so the labeler is rebuilt only when one of
                // those changes.
                val tagLabels = remember(bootstrap, feedLang) { FlashTagLabeler(bootstrap, feedLang) }
                // Keeps the same click object across recompositions until onOpen or the item
                // changes.
                val openAction = remember(onOpen, item) { FlashContentOpenAction(onOpen, item) }
                // The card is marked first at the list top and at each day change, in step with
                // the header logic above.
                ContentCard(
                    item = item,
                    tagLabel = tagLabels,
                    onOpenTag = onOpenTag,
                    tagClickable = true,
                    onClick = openAction,
                    rail = true,
                    read = read,
                    first = i == 0 || !sameDay,
                    accent = accentRow(i),
                )
            }
        } else {
            // Only even rows (0, 2, 4…) may get a glyph.
            val glyph: FeedGlyph? = if (i % 2 == 0) feedGlyphFor(item.slug) else null
            // The top row is both first and lead; every later row is neither.
            val top = i == 0
            Column(
                modifier = with(scope) { Modifier.animateItem() }.feedSidePad(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                val openAction = remember(onOpen, item) { FlashContentOpenAction(onOpen, item) }
                ArticleCard(
                    item = item,
                    onClick = openAction,
                    read = read,
                    first = top,
                    lead = top,
                    glyph = glyph,
                )
            }
        }
    }
}
