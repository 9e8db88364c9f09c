/*
 * Wraps an upstream flow of string lists so that every collector receives each list as a set,
 * through a new ReadSlugsCollector.
 */
package xyz.belrolor.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ReadSlugsFlow(
    private val upstream: Flow<List<String>>,
) : Flow<Set<String>> {
    /**
     * Each call starts its own upstream collection.
     */
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        upstream.collect(
            ReadSlugsCollector(
                collector = collector,
            ),
        )
    }
}
