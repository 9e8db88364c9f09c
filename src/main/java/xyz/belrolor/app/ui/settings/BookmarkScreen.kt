/*
 * Shows the bookmarked articles, built from two repository flows: the bookmark list and the set of
 * read slugs. When the list is empty it shows a centred hint and returns early. Otherwise a lazy
 * list starts with a count header and a local-storage note, followed by one card per bookmark.
 * Tapping a card passes its slug to onOpen, and the toggle launches a repository call, so the list
 * changes only through later emissions of bookmarkStream.
 */
package xyz.belrolor.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import xyz.belrolor.app.container
import xyz.belrolor.app.data.Bootstrap
import xyz.belrolor.app.data.toItem
import xyz.belrolor.app.ui.common.ArticleCard
import xyz.belrolor.app.ui.common.BookmarkToggle
import xyz.belrolor.app.ui.theme.Spacing
import xyz.belrolor.app.ui.theme.capsuleBarBottomInset

/** 收藏页。每条的「取消收藏」选钮永远点亮，点下即把该条从收藏中移除；列表为空时显示空状态提示。 */
@Composable
fun BookmarkScreen(bootstrap: Bootstrap, onOpen: (slug: String) -> Unit) {
    val container = LocalContext.current.container()
    val scope = rememberCoroutineScope()
    // Keying remember on container keeps one flow per container across recompositions; because the
    // initial value is an empty list, the empty-state branch is what shows until the first
    // emission arrives.
    val bookmarks by remember(container) { container.repository.bookmarkStream() }.collectAsStateWithLifecycle(initialValue = emptyList())
    // Until the read set arrives it is empty, so every card starts out drawn as unread.
    val readSlugs by remember(container) { container.repository.readSlugs() }.collectAsStateWithLifecycle(initialValue = emptySet())

    if (bookmarks.isEmpty()) {
        Column(
            modifier = Modifier.fillMaxSize().padding(start = SettingsPageSide, top = pageTopInset(), end = SettingsPageSide),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("还没有收藏", style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(Spacing.xs))
            Text(
                text = "在正文页底部的操作条点「收藏」，读到的好内容就会存到这一屏。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
        // Returning here leaves the LazyColumn out of this composition entirely.
        return
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = SettingsPageSide,
            top = pageTopInset(),
            end = SettingsPageSide,
            bottom = capsuleBarBottomInset(),
        ),
    ) {
        // The header uses a fixed key, so it keeps its own identity apart from the slug-keyed
        // cards below it.
        item(key = "local-note") {
            Column {
                Text(bookmarkCountText(bookmarks.size), style = MaterialTheme.typography.titleMedium)
                SettingsNote(
                    text = "收藏与已读只存在这台设备上：卸载或换机不会带走，服务端也不记录你读到哪一条。",
                )
                Spacer(Modifier.height(SettingsGroupGap - SettingsGroupTitleGap))
            }
        }
        // Keying by slug keeps each card's state tied to its article when another one is removed;
        // slugs must be unique, because a LazyColumn rejects duplicate keys.
        itemsIndexed(
            bookmarks,
            key = { _, bookmark -> bookmark.slug },
        ) { index, bookmark ->
            val item = bookmark.toItem()
            // Only the card at index 0 gets first set to true. The toggle is always shown as
            // bookmarked, and its click runs toggleBookmark in the composition's scope, which is
            // cancelled once this screen leaves composition.
            ArticleCard(
                item = item,
                read = item.slug in readSlugs,
                first = index == 0,
                onClick = { onOpen(item.slug) },
                trailing = { BookmarkToggle(bookmarked = true, onClick = { scope.launch { container.repository.toggleBookmark(item) } }) },
            )
        }
    }
}
