/*
 * Looks up the display name for a region code, in English for AppLang.En and Simplified Chinese
 * otherwise.
 */
package xyz.belrolor.app.data

import xyz.belrolor.app.i18n.AppLang

/**
 * 国家系统名：用系统 Locale 按 [code] 取该语言的国家名，原样返回。
 * 中文固定简体（`zh-CN`）。
 */
fun icuCountryName(code: String, lang: AppLang = AppLang.Zh): String {
    val loc = if (lang == AppLang.En) java.util.Locale.ENGLISH else java.util.Locale.SIMPLIFIED_CHINESE
    return java.util.Locale("", code).getDisplayCountry(loc)
}
