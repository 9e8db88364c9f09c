package xyz.belrolor.app.data

import kotlinx.coroutines.flow.FlowCollector

internal class BookmarkSlugsCollector<T>(
    private val collector: FlowCollector<Set<String>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Duplicates collapse and first-seen order is kept, so [a, b, a] becomes {a, b}.
        collector.emit((value as List<String>).toSet())
    }
}
