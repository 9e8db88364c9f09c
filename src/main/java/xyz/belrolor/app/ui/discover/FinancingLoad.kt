package xyz.belrolor.app.ui.discover

import xyz.belrolor.app.AppContainer
import xyz.belrolor.app.data.FinancingItem

/** Fetches one page of funding rounds from the backend. */
suspend fun loadFinancingPage(container: AppContainer, limit: Int): List<FinancingItem> =
    container.http.financing(limit)
