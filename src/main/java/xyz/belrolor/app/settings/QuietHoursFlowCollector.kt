/*
 * Reads the three quiet-hours keys from each preference snapshot and emits them as one QuietHours
 * value.
 */
package xyz.belrolor.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class QuietHoursFlowCollector(
    private val downstream: FlowCollector<QuietHours>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    /**
     * Only missing keys fall back to defaults, and both defaults and stored minutes pass through
     * clampMinute; for example, a snapshot with no start key gives startMin = clampMinute(1320).
     */
    override suspend fun emit(value: Preferences) {
        // Defaults are minutes of the day: 1320 = 22:00, 480 = 08:00.
        downstream.emit(
            QuietHours(
                enabled = value[store.keyQuietEnabled] ?: false,
                startMin = clampMinute(value[store.keyQuietStart] ?: 1320),
                endMin = clampMinute(value[store.keyQuietEnd] ?: 480),
            ),
        )
    }
}
