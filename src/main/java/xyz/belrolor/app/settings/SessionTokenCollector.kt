/*
 * Forwards the session token from each preferences snapshot, sending an empty string whenever the
 * token key is absent.
 */
package xyz.belrolor.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SessionTokenCollector(
    private val collector: FlowCollector<String>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[store.keySessionToken].orEmpty())
    }
}
