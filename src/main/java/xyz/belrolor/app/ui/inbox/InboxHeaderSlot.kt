/*
 * Shares state between the inbox screen and the root's top bar: the count is observable Compose
 * state, while the action is swapped in place.
 */
package xyz.belrolor.app.ui.inbox

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * The inbox's part of the root's top bar. The root creates one (`remember { InboxHeaderSlot() }`),
 * hands it to [InboxScreen] and, on the inbox route, shows 全部已读 while [visible], calling
 * [onMarkAll]. InboxScreen publishes its unread total and action after every composition and
 * resets the slot when it leaves. The state is Compose state, so the bar recomposes on changes.
 */
class InboxHeaderSlot {
    /** Unread total (local entries + server notifications) last published by the inbox. */
    var unread by mutableIntStateOf(0)
        /**
         * Only publish and reset change the count, so the bar shows exactly what the inbox last
         * reported.
         */
        private set

    // Read only when tapped, so a plain field: republishing it recomposes nothing.
    private var action: () -> Unit = {}

    /** True when there is something to mark read. */
    val visible: Boolean get() = unread > 0

    /** Marks everything read, local and server. */
    val onMarkAll: () -> Unit = { action() }

    /**
     * Called after each composition; the action is replaced every time, and onMarkAll always calls
     * whichever one was stored last.
     */
    fun publish(count: Int, markAll: () -> Unit) {
        unread = count
        action = markAll
    }

    /**
     * After this visible is false and a tap on onMarkAll does nothing.
     */
    fun reset() {
        unread = 0
        action = {}
    }
}
