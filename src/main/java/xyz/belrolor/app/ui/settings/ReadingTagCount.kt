package xyz.belrolor.app.ui.settings

/** A tag token and how often it occurs among the read marks. */
data class ReadingTagCount(val token: String, val count: Int)
