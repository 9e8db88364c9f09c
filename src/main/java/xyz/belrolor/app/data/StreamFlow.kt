/*
 * Wraps an upstream flow of cached row lists and holds the feed criteria. On each collect it
 * passes the criteria unchanged to a new StreamCollector, so every collector receives filtered
 * item lists.
 */
package xyz.belrolor.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class StreamFlow(
    private val upstream: Flow<List<ContentCacheRow>>,
    private val column: String?,
    private val coin: String?,
    private val type: String?,
    private val tag: String?,
    private val notTag: String?,
    private val anyOfTypes: Collection<String>?,
    private val category: FlashCategory?,
) : Flow<List<ContentItem>> {
    /**
     * The criteria are fixed at construction, so a different filter needs a new StreamFlow.
     */
    override suspend fun collect(collector: FlowCollector<List<ContentItem>>) {
        upstream.collect(
            StreamCollector(
                collector = collector,
                column = column,
                coin = coin,
                type = type,
                tag = tag,
                notTag = notTag,
                anyOfTypes = anyOfTypes,
                category = category,
            ),
        )
    }
}
