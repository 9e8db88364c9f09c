/*
 * Binds an item to the open callback as a no-argument action.
 */
package xyz.belrolor.app.ui.discover

import xyz.belrolor.app.data.ActivityItem

internal class OpenEventAction(private val onOpenEvent: (ActivityItem) -> Unit, private val item: ActivityItem) :
    () -> Unit {
    override fun invoke() = onOpenEvent(item)
}
