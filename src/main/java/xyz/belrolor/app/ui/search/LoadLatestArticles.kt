package xyz.belrolor.app.ui.search

import xyz.belrolor.app.AppContainer
import xyz.belrolor.app.data.ContentItem

/** Loads the latest articles, falling back to an empty list on failure. */
internal suspend fun loadLatestArticles(container: AppContainer, count: Int): List<ContentItem> =
    container.repository.latestArticles(count).getOrDefault(emptyList())
