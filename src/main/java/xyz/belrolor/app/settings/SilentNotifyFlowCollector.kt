/*
 * Adapts a Preferences collector to a Boolean one for SilentNotifyFlow, reading
 * store.keySilentNotify from each snapshot and forwarding it in order.
 */
package xyz.belrolor.app.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class SilentNotifyFlowCollector(
    private val downstream: FlowCollector<Boolean>,
    private val store: SettingsStore
) : FlowCollector<Preferences> {
    /**
     * A preference that was never written is emitted as false rather than null.
     */
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[store.keySilentNotify] ?: false)
    }
}
