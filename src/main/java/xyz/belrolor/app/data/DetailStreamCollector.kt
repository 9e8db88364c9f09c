package xyz.belrolor.app.data

import kotlinx.coroutines.flow.FlowCollector

internal class DetailStreamCollector<T>(
    private val collector: FlowCollector<ContentDetail?>,
    private val repository: ContentRepository,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // decodeDetail runs only for non-null JSON, and nulls pass straight through.
        collector.emit((value as ContentCacheRow?)?.detailJson?.let(repository::decodeDetail))
    }
}
