package xyz.belrolor.app.ui.settings

/** 一篇本周读完的作品：标题与日期。 */
data class ReadingFinishRow(val title: String, val day: String)
