package xyz.belrolor.app.i18n

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/** CompositionLocal —— 默认中文，叶子用 [pick] 取对应字符串 */
val LocalAppLang: ProvidableCompositionLocal<AppLang> = compositionLocalOf { AppLang.Zh }

/**
 * Without a provider above, this is Zh, so pick returns the Chinese string; every value other than
 * En also gets Chinese.
 */
val currentLang: AppLang
    @Composable get() = LocalAppLang.current

/** The same as [currentLang], as a function. */
@Composable
@JvmName("currentLangNow")
fun getCurrentLang(): AppLang = currentLang

/**
 * 取本地化字符串：按当前 [AppLang] 选 [zh] 或 [en]。
 *
 * 用法：`Text(pick("今日晚报", "Daily briefing"))`
 */
@Composable
fun pick(zh: String, en: String): String =
    if (currentLang == AppLang.En) en else zh

/** 非 composable 上下文用（composable 里用上面的 [pick]） */
fun pickWith(which: AppLang, zh: String, en: String): String =
    if (which == AppLang.En) en else zh
