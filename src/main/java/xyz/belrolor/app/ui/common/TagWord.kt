package xyz.belrolor.app.ui.common

/**
 * A tag-chip word: the matched token and its display label.
 */
data class TagWord(val token: String, val label: String)
