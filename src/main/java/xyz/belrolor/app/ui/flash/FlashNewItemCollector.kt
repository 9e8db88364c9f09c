package xyz.belrolor.app.ui.flash

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector
import xyz.belrolor.app.data.ContentItem

// Counts items arriving for the current column while the list is scrolled away from the top.
internal class FlashNewItemCollector(
    private val vm: FlashViewModel,
    private val atTopState: State<Boolean>,
    private val newCountState: MutableIntState,
    private val newestSlugState: MutableState<String?>,
) : FlowCollector<ContentItem> {

    /**
     * Counts only while away from the top and only for the current column. The newest slug is
     * overwritten each time, so it always names the last counted item.
     */
    override suspend fun emit(item: ContentItem) {
        if (!atTopState.value && item.col == vm.state.value.column.value) {
            newCountState.intValue++
            newestSlugState.value = item.slug
        }
    }
}
