package xyz.belrolor.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Derives a typed search history flow from the shared preferences source. */
internal class SearchHistoryFlow(
    private val upstream: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<List<String>> {
    /**
     * Emits a decoded list for every upstream Preferences value, even when the history key is
     * unchanged.
     */
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        upstream.collect(SearchHistoryCollector(collector, store))
    }
}
