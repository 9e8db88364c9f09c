/*
 * Turns a tag token into its display word through tagWord, using the stored bootstrap data and
 * feed language.
 */
package xyz.belrolor.app.ui.flash

import xyz.belrolor.app.data.Bootstrap
import xyz.belrolor.app.data.tagWord
import xyz.belrolor.app.i18n.AppLang

internal class FlashTagLabeler(
    private val bootstrap: Bootstrap?,
    private val feedLang: AppLang,
) : (String) -> String {

    override fun invoke(token: String): String = tagWord(bootstrap, token, feedLang)
}
