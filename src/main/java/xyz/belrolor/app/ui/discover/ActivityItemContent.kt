/*
 * Renders one activity row of a lazy list from its index, wiring the tap to an event opener and
 * marking where past activities begin.
 */
package xyz.belrolor.app.ui.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import xyz.belrolor.app.data.ActivityItem
import xyz.belrolor.app.i18n.AppLang

private class ActivityItemContent(
    private val items: List<ActivityItem>,
    private val lang: AppLang,
    private val onOpenEvent: (ActivityItem) -> Unit,
    private val state: State<DiscoverUiState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        // Only the row whose index equals pastStart gets the 往期回顾 label; reading state.value here
        // recomposes the row when that index moves.
        ActivityRow(
            item = item,
            onClick = remember(onOpenEvent, item) { OpenEventAction(onOpenEvent, item) },
            first = i == 0,
            sectionLabel = if (i == state.value.pastStart) discoverCopy("往期回顾", lang) else null,
        )
    }
}
