package xyz.belrolor.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** The stored skip-update value, or 0 when none is stored. */
class SkipUpdateFlow(
    private val source: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Each collect call subscribes to source afresh, and no value is shared between
        // collectors.
        source.collect(SkipUpdateFlowCollector(collector, store))
    }
}
