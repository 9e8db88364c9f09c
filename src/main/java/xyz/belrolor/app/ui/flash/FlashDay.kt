package xyz.belrolor.app.ui.flash

import xyz.belrolor.app.i18n.AppLang
import xyz.belrolor.app.ui.common.friendlyDay

/** 快讯日期分组头的文字：今天 / 昨天 / M 月 d 日 · 周几（英文界面用英文）。 */
fun flashDayLabel(iso: String, lang: AppLang): String = friendlyDay(iso, lang)
