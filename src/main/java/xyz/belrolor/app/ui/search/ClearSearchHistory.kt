package xyz.belrolor.app.ui.search

import xyz.belrolor.app.AppContainer

/** Clears the recent searches. */
internal suspend fun clearSearchHistory(container: AppContainer) = container.settings.clearSearchHistory()
