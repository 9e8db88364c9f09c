/*
 * Turns a stream of preference snapshots into the deregistered flag by wrapping each downstream
 * collector in a DeregisteredFlowCollector.
 */
package xyz.belrolor.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** True when the deregistered flag is set (default false). */
class DeregisteredFlow(
    private val source: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<Boolean> {
    /**
     * Each call starts its own collection of source, with a new adapter bound to this collector
     * and store.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(DeregisteredFlowCollector(collector, store))
    }
}
