/*
 * Builds quiet-hours settings from preference snapshots, each collect handing source to a
 * QuietHoursFlowCollector that assembles one QuietHours per snapshot.
 */
package xyz.belrolor.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Quiet-hours config as a reactive flow. */
class QuietHoursFlow(
    private val source: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<QuietHours> {
    /**
     * Each call runs a separate collection of source with its own adapter.
     */
    override suspend fun collect(collector: FlowCollector<QuietHours>) {
        source.collect(QuietHoursFlowCollector(collector, store))
    }
}
