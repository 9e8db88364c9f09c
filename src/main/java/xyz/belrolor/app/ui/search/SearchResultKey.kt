package xyz.belrolor.app.ui.search

import xyz.belrolor.app.data.ContentItem

/** Maps a list index to the key computed from the index and its item. */
private class SearchResultKey(
    val key: (Int, ContentItem) -> Any,
    val items: List<ContentItem>,
) : (Int) -> Any {
    /**
     * items must be the rendered list, or keys pair with wrong rows.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
