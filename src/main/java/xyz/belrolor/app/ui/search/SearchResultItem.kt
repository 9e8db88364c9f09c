/*
 * Supplies the composable content for each row of a lazy list of search results. Each index looks
 * up its item, checks its slug against the current read marks and draws a content card, flagging
 * only index 0 as first. The tag-word lookup and the open handler are remembered, so they are
 * rebuilt only when their inputs change.
 */
package xyz.belrolor.app.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController

import xyz.belrolor.app.data.Bootstrap
import xyz.belrolor.app.data.ContentItem
import xyz.belrolor.app.data.tagWord
import xyz.belrolor.app.i18n.AppLang
import xyz.belrolor.app.ui.common.ContentCard

/** Renders one search result card of the indexed list. */
private class SearchResultItem(
    val items: List<ContentItem>,
    val bootstrap: Bootstrap,
    val screenLang: AppLang,
    val onOpenTag: (String) -> Unit,
    val keyboard: SoftwareKeyboardController?,
    val onOpen: (String) -> Unit,
    val readMarks: State<Set<String>>,
) {
    /**
     * Indexes straight into items, so the lazy list's item count must match items.size or this
     * throws.
     */
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val item = items[index]
        val read = readMarks.value.contains(item.slug)
        val first = index == 0
        val tagWordOf = remember(bootstrap, screenLang) {
            { token: String ->
                tagWord(
                    bootstrap,
                    token,
                    screenLang,
                )
            }
        }
        // Hides the keyboard before opening the item.
        val onOpenItem = remember(keyboard, onOpen, item) {
            {
                // With a null controller, hiding is skipped and the item still opens.
                keyboard?.hide()
                onOpen(item.slug)
            }
        }
        ContentCard(
            item,
            tagWordOf,
            onOpenTag,
            true,
            onOpenItem,
            Modifier,
            false,
            read,
            first,
        )
    }
}
