/*
 * Holds composable lambdas created once as single shared instances. The event destination reads
 * eventId from the navigation arguments, takes the matching item out of EventDetailCache and shows
 * its detail screen, or an expired-data notice when nothing is stored.
 */
package xyz.belrolor.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry

import xyz.belrolor.app.i18n.pick
import xyz.belrolor.app.ui.discover.EventDetailScreen

object BelrolorRootSingletons {
    internal val noBarActions: @Composable () -> Unit = {
    }

    /**
     * A missing or non-numeric eventId becomes 0L, which finds an item only if one was stored
     * under id 0.
     */
    internal val eventDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
        val eventId = entry.arguments?.getString("eventId")?.toLongOrNull() ?: 0L
        // 条目只取一次，按 eventId 记住
        val item = remember(eventId) {
            // take removes the entry, so a second call returns null; remember keeps the first
            // result across recompositions until eventId changes.
            EventDetailCache.take(eventId)
        }
        if (item != null) {
            EventDetailScreen(item)
        } else {
            // Shown when no item was put for this id or it was already taken.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    "活动数据已过期",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }
    }

    internal val markAllReadLabel: @Composable RowScope.() -> Unit = {
        Text(pick("全部已读", "Mark all read"))
    }
}
