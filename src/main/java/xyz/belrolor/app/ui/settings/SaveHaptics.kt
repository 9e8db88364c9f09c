/*
 * Persists the haptic feedback toggle via container.settings.
 */
package xyz.belrolor.app.ui.settings

import xyz.belrolor.app.AppContainer

/** 保存触感开关。 */
internal suspend fun saveHaptics(container: AppContainer, enabled: Boolean) {
    container.settings.setHaptics(enabled)
}
