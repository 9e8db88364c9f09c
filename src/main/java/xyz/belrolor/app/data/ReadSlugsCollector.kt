package xyz.belrolor.app.data

import kotlinx.coroutines.flow.FlowCollector

internal class ReadSlugsCollector<T>(
    private val collector: FlowCollector<Set<String>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // An empty list emits an empty set, and duplicate slugs appear once.
        collector.emit((value as List<String>).toSet())
    }
}
