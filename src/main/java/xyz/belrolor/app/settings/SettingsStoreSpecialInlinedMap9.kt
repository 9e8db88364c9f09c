package xyz.belrolor.app.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class `SettingsStore$special$$inlined$map$9`(
    private val `$this_unsafeTransform$inlined`: Flow<Preferences>,
    private val `this$0`: SettingsStore
) : Flow<Boolean> {
    /**
     * Wraps the collector so every upstream Preferences value is turned into exactly one Boolean.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        `$this_unsafeTransform$inlined`.collect(`SettingsStore$special$$inlined$map$9$2`(
            collector,
            `this$0`
        ))
    }
}
