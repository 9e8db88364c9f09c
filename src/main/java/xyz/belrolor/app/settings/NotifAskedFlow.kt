/*
 * Exposes the notification-asked setting as a Boolean flow by wrapping each collector of the
 * Preferences source in NotifAskedFlowCollector. Every collect call subscribes to source anew.
 */
package xyz.belrolor.app.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NotifAskedFlow(
    private val source: Flow<Preferences>,
    private val store: SettingsStore
) : Flow<Boolean> {
    /**
     * Wraps the collector so every upstream Preferences value is turned into exactly one Boolean.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(NotifAskedFlowCollector(
            collector,
            store
        ))
    }
}
