/*
 * Forwards one AppLang per preference snapshot by converting the stored language value.
 */
package xyz.belrolor.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import xyz.belrolor.app.i18n.AppLang

class LangFlowCollector(
    private val downstream: FlowCollector<AppLang>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The raw value, null when unset, goes to AppLang.of, which decides the mapping for null
        // or unrecognised values.
        downstream.emit(AppLang.of(value[store.keyLang]))
    }
}
