/*
 * Builds a session record from each preferences snapshot and forwards it to the wrapped collector,
 * one emission per snapshot.
 */
package xyz.belrolor.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SessionInfoCollector(
    private val collector: FlowCollector<SettingsStore.SessionInfo>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Every absent field becomes an empty string, so a record is still emitted when no session
        // is stored.
        collector.emit(
            SettingsStore.SessionInfo(
                token = value[store.keySessionToken].orEmpty(),
                uid = value[store.keySessionUid].orEmpty(),
                email = value[store.keySessionEmail].orEmpty(),
                displayName = value[store.keySessionDisplayName].orEmpty(),
                expiresAt = value[store.keySessionExpiresAt].orEmpty(),
            ),
        )
    }
}
