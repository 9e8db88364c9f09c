/*
 * Immutable snapshot of the search screen; an empty nextCursor means there is no further page, and
 * tags and hot survive a clear.
 */
package xyz.belrolor.app.ui.search

import xyz.belrolor.app.data.ContentItem
import xyz.belrolor.app.data.PopularTag

data class SearchUiState(
    val query: String = "",
    val items: List<ContentItem> = emptyList(),
    val searching: Boolean = false,
    val searched: Boolean = false,
    val error: String? = null,
    val nextCursor: String = "",
    val hasMore: Boolean = false,
    val tags: List<PopularTag> = emptyList(),
    val hot: List<ContentItem> = emptyList(),
)
