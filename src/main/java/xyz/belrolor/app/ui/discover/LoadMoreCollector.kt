/*
 * Bridges Boolean threshold flows to paging: each true emission calls loadMore on the held view
 * model and false does nothing; the discover collector is file-private.
 */
package xyz.belrolor.app.ui.discover

import kotlinx.coroutines.flow.FlowCollector

private class DiscoverLoadMoreCollector(private val vm: DiscoverViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) { if (value) vm.loadMore() }
}

/** Load-more threshold flow → loadMore on a true emit. */
class FinancingLoadMoreCollector(private val vm: FinancingViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) vm.loadMore()
    }
}
