package xyz.belrolor.app.ui.detail

import xyz.belrolor.app.data.ContentDetail
import xyz.belrolor.app.data.ContentItem
import xyz.belrolor.app.data.Series

/*
 * DetailUiState — one source of state for the full-report screen.
 *
 * `detail` is the body to render and `cached` a cached copy, if any; `error`
 * holds the failure reason; `bookmarked` drives the save icon. `related` and
 * `series` feed the optional lower sections, and `relatedSettled` flips once
 * the related fetch has finished, so the section can tell "still loading"
 * apart from "came back empty".
 */
data class DetailUiState(
    val detail: ContentDetail? = null,
    val cached: ContentDetail? = null,
    val error: String? = null,
    val bookmarked: Boolean = false,
    val related: List<ContentItem> = emptyList(),
    val relatedSettled: Boolean = false,
    val series: List<Series> = emptyList(),
    /** The report's AI summary, if any. */
    val aiSummary: String? = null,
    /** Flash items related to this report, for the optional flash section. */
    val flash: List<ContentItem> = emptyList(),
)
