/*
 * Maps each cached row to its decoded detail; a null row, or a row whose detail JSON is null, is
 * emitted as null without decoding.
 */
package xyz.belrolor.app.data

import kotlinx.coroutines.flow.FlowCollector

internal class DetailStreamCollector(
    private val collector: FlowCollector<ContentDetail?>,
    private val repository: ContentRepository,
) : FlowCollector<ContentCacheRow?> {
    override suspend fun emit(value: ContentCacheRow?) {
        collector.emit(value?.detailJson?.let(repository::decodeDetail))
    }
}
