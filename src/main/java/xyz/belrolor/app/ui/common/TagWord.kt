package xyz.belrolor.app.ui.common

/**
 * A tag-chip word: the matched token and its display label.
 */
internal data class TagWord(val token: String, val label: String)
