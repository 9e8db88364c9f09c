package xyz.belrolor.app.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class `SettingsStore$special$$inlined$map$9$2`(
    private val `$this_unsafeFlow`: FlowCollector<Boolean>,
    private val `this$0`: SettingsStore
) : FlowCollector<Preferences> {
    /**
     * An absent keyNotifAsked entry is emitted as false, so the flow never emits null.
     */
    override suspend fun emit(value: Preferences) {
        `$this_unsafeFlow`.emit(value[`this$0`.keyNotifAsked] ?: false)
    }
}
