/*
 * Holds items by id until taken; a later put overwrites, and take removes, so each is returned
 * once.
 */
package xyz.belrolor.app.ui

import xyz.belrolor.app.data.ActivityItem

/**
 * 按 eventId 暂存活动条目，供详情页一次性取出。
 */
object EventDetailCache {
    private val pending = mutableMapOf<Long, ActivityItem>()
    fun put(item: ActivityItem) { pending[item.id] = item }
    fun take(eventId: Long): ActivityItem? = pending.remove(eventId)
}
