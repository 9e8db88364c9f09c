/*
 * Supplies the retry-button label and a one-row loading skeleton for the activities list as
 * ready-made composable lambdas.
 */
package xyz.belrolor.app.ui.discover

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import xyz.belrolor.app.i18n.pick
import xyz.belrolor.app.ui.common.ListSkeleton
import xyz.belrolor.app.ui.common.SkeletonRowKind

/**
 * Held as object properties, each lambda is created once, so every access returns the same
 * instance.
 */
internal object DiscoverScreenSingletons {
    /** Label of the retry button. */
    val retryLabel: @Composable RowScope.() -> Unit = {
        Text(pick("重试", "Retry"))
    }

    /** Single skeleton row shown while activities load. */
    val loadingRow: @Composable LazyItemScope.() -> Unit = {
        ListSkeleton(SkeletonRowKind.Event, rows = 1)
    }
}
