/*
 * Animates the list to an index, with any negative index clamped to 0.
 */
package xyz.belrolor.app.ui.flash

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollFlashToItem(listState: LazyListState, idx: Int) {
    val target = if (idx >= 0) idx else 0
    listState.animateScrollToItem(target)
}
