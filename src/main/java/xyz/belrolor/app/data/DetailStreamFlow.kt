/*
 * Exposes an upstream flow of nullable cache rows as a flow of decoded details. Each collect call
 * hands the collector a new DetailStreamCollector, which uses the given repository to decode.
 */
package xyz.belrolor.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DetailStreamFlow(
    private val upstream: Flow<ContentCacheRow?>,
    private val repository: ContentRepository,
) : Flow<ContentDetail?> {
    override suspend fun collect(collector: FlowCollector<ContentDetail?>) {
        upstream.collect(
            DetailStreamCollector(
                collector = collector,
                repository = repository,
            ),
        )
    }
}
