package xyz.belrolor.app.ui.flash

/** 日报表格一行,已按规范列取好(都可能是空串)。 */
data class DailyRowCells(
    val importance: String,
    val title: String,
    val note: String,
)
