/*
 * Presents a preferences flow as a theme mode flow by routing each snapshot through an adapter.
 */
package xyz.belrolor.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Derives a typed [ThemeMode] from a stream of preferences. */
internal class ThemeModeFlow(
    private val upstream: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<ThemeMode> {
    override suspend fun collect(collector: FlowCollector<ThemeMode>) {
        // Identical consecutive modes are emitted again, since nothing here filters out
        // duplicates.
        upstream.collect(ThemeModeCollector(collector, store))
    }
}
