/*
 * Turns each preferences snapshot into a font-size option and passes it to the downstream
 * collector.
 */
package xyz.belrolor.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import xyz.belrolor.app.ui.theme.FontSizeOption

internal class FontSizeCollector(
    private val collector: FlowCollector<FontSizeOption>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val sizeName = value[store.keyFont]
        // A missing key and a stored name that valueOf rejects both fall back to Standard instead
        // of failing the flow.
        val option = sizeName?.let { runCatching { FontSizeOption.valueOf(it) }.getOrNull() } ?: FontSizeOption.Standard
        collector.emit(option)
    }
}
