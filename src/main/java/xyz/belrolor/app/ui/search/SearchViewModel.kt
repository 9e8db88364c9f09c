package xyz.belrolor.app.ui.search

private const val PAGE_SIZE = 30
const val MIN_QUERY = 2
/**
 * Milliseconds; the L suffix makes it a Long.
 */
const val DEBOUNCE_MS = 350L
const val TAG_WALL_SIZE = 16
const val SEARCH_FAILED = "搜索失败"
const val SHORT_QUERY_HINT = "搜索词至少两个字"
