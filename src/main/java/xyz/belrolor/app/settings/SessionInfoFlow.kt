/*
 * Wraps a preferences flow so that collecting it yields session records instead of raw snapshots.
 */
package xyz.belrolor.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Derives a typed [SettingsStore.SessionInfo] flow from the shared preferences source. */
internal class SessionInfoFlow(
    private val upstream: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<SettingsStore.SessionInfo> {
    override suspend fun collect(collector: FlowCollector<SettingsStore.SessionInfo>) {
        // Each collect call gets a fresh adapter, so concurrent collectors stay independent.
        upstream.collect(SessionInfoCollector(collector, store))
    }
}
