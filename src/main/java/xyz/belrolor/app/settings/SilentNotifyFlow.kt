/*
 * Exposes the silent-notify setting as a Boolean flow. collect wraps the downstream collector in
 * SilentNotifyFlowCollector and suspends until source completes or is cancelled.
 */
package xyz.belrolor.app.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SilentNotifyFlow(
    private val source: Flow<Preferences>,
    private val store: SettingsStore
) : Flow<Boolean> {
    /**
     * Each collector collects the upstream preferences flow separately and receives one Boolean
     * per Preferences value.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(SilentNotifyFlowCollector(
            collector,
            store
        ))
    }
}
