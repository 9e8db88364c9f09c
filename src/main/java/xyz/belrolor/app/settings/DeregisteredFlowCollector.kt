/*
 * Adapts preference snapshots to Boolean values, emitting one flag per snapshot received.
 */
package xyz.belrolor.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DeregisteredFlowCollector(
    private val downstream: FlowCollector<Boolean>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key yields false, so a store that never set the flag reads as not
        // deregistered.
        downstream.emit(value[store.keyDeregistered] ?: false)
    }
}
