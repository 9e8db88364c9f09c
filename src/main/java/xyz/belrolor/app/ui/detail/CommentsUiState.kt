/*
 * Holds the comments, reaction summary, paging flags and in-flight flags for the detail screen;
 * the defaults describe an empty, not-yet-loaded state.
 */
package xyz.belrolor.app.ui.detail

import xyz.belrolor.app.data.Comment
import xyz.belrolor.app.data.ReactionSummary

data class CommentsUiState(
    val items: List<Comment> = emptyList(),
    val reactions: ReactionSummary = ReactionSummary(),
    val loaded: Boolean = false,
    val loadingMore: Boolean = false,
    val hasMore: Boolean = false,
    val sending: Boolean = false,
    val busyReaction: String = "",
    val error: String? = null,
)
