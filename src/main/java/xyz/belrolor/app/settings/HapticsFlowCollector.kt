/*
 * Converts each preference snapshot into the haptics flag and forwards it downstream.
 */
package xyz.belrolor.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class HapticsFlowCollector(
    private val downstream: FlowCollector<Boolean>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key yields true, so haptics stay on until false is stored.
        downstream.emit(value[store.keyHaptics] ?: true)
    }
}
