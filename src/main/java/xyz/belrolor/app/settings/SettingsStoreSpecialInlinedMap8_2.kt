package xyz.belrolor.app.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class `SettingsStore$special$$inlined$map$8$2`(
    private val `$this_unsafeFlow`: FlowCollector<Boolean>,
    private val `this$0`: SettingsStore
) : FlowCollector<Preferences> {
    /**
     * A preference that was never written is emitted as false rather than null.
     */
    override suspend fun emit(value: Preferences) {
        `$this_unsafeFlow`.emit(value[`this$0`.keySilentNotify] ?: false)
    }
}
