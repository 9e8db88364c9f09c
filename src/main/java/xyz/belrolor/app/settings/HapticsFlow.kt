/*
 * Exposes the haptics setting as a Boolean flow by routing every preference snapshot through a
 * HapticsFlowCollector bound to store.
 */
package xyz.belrolor.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** True when haptic feedback is enabled (default on). */
class HapticsFlow(
    private val source: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<Boolean> {
    /**
     * Each collect starts a separate collection of source, with a new adapter per collector.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(HapticsFlowCollector(collector, store))
    }
}
