/*
 * Resolves each preferences snapshot to a theme mode and forwards it downstream.
 */
package xyz.belrolor.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ThemeModeCollector(
    private val collector: FlowCollector<ThemeMode>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val themeName = value[store.keyTheme]
        // An absent or unrecognised stored name falls back to System instead of throwing.
        val mode = themeName?.let { runCatching { ThemeMode.valueOf(it) }.getOrNull() } ?: ThemeMode.System
        collector.emit(mode)
    }
}
