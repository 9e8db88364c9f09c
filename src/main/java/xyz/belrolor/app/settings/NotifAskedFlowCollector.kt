/*
 * Adapts a Preferences collector to a Boolean one for NotifAskedFlow: each snapshot is looked up
 * under store.keyNotifAsked and forwarded in order.
 */
package xyz.belrolor.app.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class NotifAskedFlowCollector(
    private val downstream: FlowCollector<Boolean>,
    private val store: SettingsStore
) : FlowCollector<Preferences> {
    /**
     * An absent keyNotifAsked entry is emitted as false, so the flow never emits null.
     */
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[store.keyNotifAsked] ?: false)
    }
}
