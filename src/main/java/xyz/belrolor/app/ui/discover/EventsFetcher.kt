/*
 * Wraps the container's HTTP events call as the limit-to-list function DiscoverViewModel takes.
 */
package xyz.belrolor.app.ui.discover

import xyz.belrolor.app.AppContainer
import xyz.belrolor.app.data.ActivityItem

internal class EventsFetcher(private val container: AppContainer) : suspend (Int) -> List<ActivityItem> {
    override suspend fun invoke(limit: Int): List<ActivityItem> = container.http.events(limit)
}
