/*
 * Filters each emitted batch of cached rows by the feed criteria and converts the remaining rows
 * to items. It emits exactly one list for each upstream batch.
 */
package xyz.belrolor.app.data

import kotlinx.coroutines.flow.FlowCollector

internal class StreamCollector(
    private val collector: FlowCollector<List<ContentItem>>,
    private val column: String?,
    private val coin: String?,
    private val type: String?,
    private val tag: String?,
    private val notTag: String?,
    private val anyOfTypes: Collection<String>?,
    private val category: FlashCategory?,
) : FlowCollector<List<ContentCacheRow>> {
    /**
     * Null criteria are replaced before matching: the strings and the type collection become
     * empty, and a null category becomes FlashCategory.All. A batch that is empty, or in which no
     * row matches, still produces an emission, as an empty list.
     */
    override suspend fun emit(value: List<ContentCacheRow>) {
        collector.emit(
            value
                .filter {
                    it.matchesFeed(
                        col = column.orEmpty(),
                        coin = coin.orEmpty(),
                        type = type.orEmpty(),
                        tag = tag.orEmpty(),
                        notTag = notTag.orEmpty(),
                        anyOfTypes = anyOfTypes.orEmpty(),
                        category = category ?: FlashCategory.All,
                    )
                }
                .map { it.toItem() },
        )
    }
}
