/*
 * Supplies a lazy-list content-type lambda for activity rows; it indexes items only to check
 * bounds and always returns null.
 */
package xyz.belrolor.app.ui.discover

import xyz.belrolor.app.data.ActivityItem

/**
 * Every row reports a null content type, so all rows share one type.
 */
private class ActivityContentType(private val items: List<ActivityItem>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Only has an effect by throwing for an out-of-range index.
        items[i]
        return null
    }
}
