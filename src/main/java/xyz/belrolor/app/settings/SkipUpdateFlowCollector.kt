/*
 * Maps each preference snapshot to the stored skip-update integer and forwards it downstream.
 */
package xyz.belrolor.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SkipUpdateFlowCollector(
    private val downstream: FlowCollector<Int>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key yields 0, which is the value when nothing is stored.
        downstream.emit(value[store.keySkipUpdate] ?: 0)
    }
}
