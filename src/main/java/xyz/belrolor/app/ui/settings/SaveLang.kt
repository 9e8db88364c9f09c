/*
 * Persists the chosen app language via container.settings.
 */
package xyz.belrolor.app.ui.settings

import xyz.belrolor.app.AppContainer
import xyz.belrolor.app.i18n.AppLang

/** 切换语言。 */
internal suspend fun saveLang(container: AppContainer, option: AppLang) {
    container.settings.setLang(option)
}
