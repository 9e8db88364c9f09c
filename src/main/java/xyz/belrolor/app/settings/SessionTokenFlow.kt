package xyz.belrolor.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Exposes the current session token, or an empty string when none is stored. */
internal class SessionTokenFlow(
    private val upstream: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<String> {
    /**
     * Emits once per upstream Preferences value, so an unchanged token repeats when other keys
     * change.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(SessionTokenCollector(collector, store))
    }
}
