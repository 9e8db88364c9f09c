/*
 * Answers a lazy list's content-type query for a search result index; every index gets null, so
 * all rows share one type.
 */
package xyz.belrolor.app.ui.search

import xyz.belrolor.app.data.ContentItem

/** Default content type: every item has none. */
private class SearchResultContentType(
    val items: List<ContentItem>,
) : (Int) -> Any? {
    /**
     * Null for every index, so all rows share one content type.
     */
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return null
    }
}
