/*
 * Series screen state: loaded detail, in-flight flag and last load error.
 */
package xyz.belrolor.app.ui.series

import xyz.belrolor.app.data.SeriesDetail

data class SeriesUiState(
    val detail: SeriesDetail? = null,
    val loading: Boolean = false,
    val error: String? = null,
)
