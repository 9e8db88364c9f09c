package xyz.belrolor.app.ui.discover

import kotlinx.coroutines.flow.FlowCollector

/** Load-more threshold flow → loadMore on a true emit. */
class LoadMoreCollector(private val vm: FinancingViewModel) : FlowCollector<Boolean> {
    /**
     * A false emit does nothing, and every true emit calls loadMore again.
     */
    override suspend fun emit(value: Boolean) {
        if (value) vm.loadMore()
    }
}
