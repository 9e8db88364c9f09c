package xyz.belrolor.app.ui.daily

/** 一段连续的同属性文本。 */
data class DailyRun(val text: String, val bold: Boolean = false, val slug: String? = null)
