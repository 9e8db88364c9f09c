package xyz.belrolor.app.ui.search

import xyz.belrolor.app.AppContainer
import xyz.belrolor.app.data.PopularTag

/** Loads the popular topics for the search screen. */
internal suspend fun loadPopularTags(container: AppContainer, count: Int): List<PopularTag> =
    container.repository.popularTopics(count)
