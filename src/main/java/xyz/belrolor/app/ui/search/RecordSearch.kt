package xyz.belrolor.app.ui.search

import xyz.belrolor.app.AppContainer

/** Adds a query to the recent-search list. */
internal suspend fun recordSearch(container: AppContainer, query: String) {
    // The query reaches settings unchanged, including when it is empty.
    container.settings.recordSearch(query)
}
