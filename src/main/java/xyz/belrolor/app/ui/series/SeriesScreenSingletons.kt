package xyz.belrolor.app.ui.series

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import xyz.belrolor.app.i18n.pick

/**
 * Lambdas held in an object are created once and reused across recompositions. Each takes its
 * receiver scope, so it can be passed directly as content.
 */
internal object SeriesScreenSingletons {

    // Shown as the only list item when the series has no readable episodes.
    internal val emptySeriesItem: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            text = pick("这个专题还没有可读的内容。", "This series has nothing to read yet."),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    // Label of the retry button.
    internal val retryButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(text = pick("重试", "Retry"))
    }
}
