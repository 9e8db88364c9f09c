package xyz.belrolor.app.ui.settings

/** 安静条的两端：起始边 / 终点边。 */
internal enum class QuietEdge { Start, End }
