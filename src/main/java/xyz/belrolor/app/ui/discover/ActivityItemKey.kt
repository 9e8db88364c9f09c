/*
 * Adapts a caller's (index, item) key function into the index-only key lambda a lazy list takes.
 */
package xyz.belrolor.app.ui.discover

import xyz.belrolor.app.data.ActivityItem

/**
 * Maps an index to the caller's key; an index outside items throws.
 */
private class ActivityItemKey(private val key: (Int, ActivityItem) -> Any, private val items: List<ActivityItem>) :
    (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
