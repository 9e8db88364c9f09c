package xyz.belrolor.app.ui.discover

import kotlinx.coroutines.flow.FlowCollector

/**
 * Only true emissions trigger loadMore; false values are ignored.
 */
private class LoadMoreCollector(private val vm: DiscoverViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) { if (value) vm.loadMore() }
}
