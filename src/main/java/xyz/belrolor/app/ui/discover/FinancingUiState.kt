package xyz.belrolor.app.ui.discover

import xyz.belrolor.app.data.FinancingItem

/** UI state of the financing list. */
data class FinancingUiState(
    val items: List<FinancingItem> = emptyList(),
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val loaded: Boolean = false,
    val atEnd: Boolean = false,
    val lastError: String? = null,
    val offline: Boolean = false,
)
