/*
 * Derives the app language from preference snapshots, with each collect delegating to
 * LangFlowCollector for the per-snapshot conversion.
 */
package xyz.belrolor.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import xyz.belrolor.app.i18n.AppLang

/** Language as a reactive [AppLang] flow. */
class LangFlow(
    private val source: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<AppLang> {
    /**
     * Every collector triggers its own collection of source, wrapped with store for key lookup.
     */
    override suspend fun collect(collector: FlowCollector<AppLang>) {
        source.collect(LangFlowCollector(collector, store))
    }
}
