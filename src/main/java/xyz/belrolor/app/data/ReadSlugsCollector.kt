/*
 * Turns each emitted list of strings into a set, dropping duplicates, before passing it
 * downstream.
 */
package xyz.belrolor.app.data

import kotlinx.coroutines.flow.FlowCollector

internal class ReadSlugsCollector(
    private val collector: FlowCollector<Set<String>>,
) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        collector.emit(value.toSet())
    }
}
