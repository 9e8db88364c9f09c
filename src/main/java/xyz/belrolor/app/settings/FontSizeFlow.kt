package xyz.belrolor.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import xyz.belrolor.app.ui.theme.FontSizeOption

/** Derives a typed font-size option flow from the shared preferences source. */
internal class FontSizeFlow(
    private val upstream: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<FontSizeOption> {
    /**
     * Collecting starts a new upstream collection; cancelling the downstream collector also
     * cancels the upstream preferences collection.
     */
    override suspend fun collect(collector: FlowCollector<FontSizeOption>) {
        upstream.collect(FontSizeCollector(collector, store))
    }
}
