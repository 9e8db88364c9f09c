/*
 * Persists the chosen body font size step via container.settings.
 */
package xyz.belrolor.app.ui.settings

import xyz.belrolor.app.AppContainer
import xyz.belrolor.app.ui.theme.FontSizeOption

/** 切换正文字号档位。 */
internal suspend fun saveFontSize(container: AppContainer, option: FontSizeOption) {
    container.settings.setFontSize(option)
}
