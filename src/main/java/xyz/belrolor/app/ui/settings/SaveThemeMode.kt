/*
 * Persists the chosen theme mode preference via container.settings.
 */
package xyz.belrolor.app.ui.settings

import xyz.belrolor.app.AppContainer
import xyz.belrolor.app.settings.ThemeMode

/** 切换主题模式偏好。 */
internal suspend fun saveThemeMode(container: AppContainer, mode: ThemeMode) {
    container.settings.setThemeMode(mode)
}
