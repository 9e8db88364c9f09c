package xyz.belrolor.app.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class `SettingsStore$special$$inlined$map$8`(
    private val `$this_unsafeTransform$inlined`: Flow<Preferences>,
    private val `this$0`: SettingsStore
) : Flow<Boolean> {
    /**
     * Each collector collects the upstream preferences flow separately and receives one Boolean
     * per Preferences value.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        `$this_unsafeTransform$inlined`.collect(`SettingsStore$special$$inlined$map$8$2`(
            collector,
            `this$0`
        ))
    }
}
