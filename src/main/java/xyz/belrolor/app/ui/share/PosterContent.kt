package xyz.belrolor.app.ui.share

import xyz.belrolor.app.i18n.AppLang

/**
 * Equality covers every field, including lang; lists compare element by element.
 */
data class PosterContent(
    val slug: String,
    val title: List<String>,
    val summary: List<String>,
    val type: String,
    val time: String,
    val coins: String,
    val articleUrl: String,
    val posterUrl: String,
    // Defaults to zh.
    val lang: AppLang = AppLang.Zh,
)
