/*
 * Turns preferences snapshots into the stored search history list, emitting one list per snapshot
 * to the wrapped collector.
 */
package xyz.belrolor.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SearchHistoryCollector(
    private val collector: FlowCollector<List<String>>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(decodeHistory(value[store.keySearchHistory]))
    }
}
