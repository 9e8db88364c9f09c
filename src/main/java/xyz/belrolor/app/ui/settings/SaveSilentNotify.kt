/*
 * Persists the silent notification toggle via container.settings.
 */
package xyz.belrolor.app.ui.settings

import xyz.belrolor.app.AppContainer

/** 保存静默通知开关。 */
internal suspend fun saveSilentNotify(container: AppContainer, enabled: Boolean) {
    container.settings.setSilentNotify(enabled)
}
