/*
 * Holds composable lambdas shared by the flash screen as object-level values, each choosing its
 * Chinese or English text through pick at composition time.
 */
package xyz.belrolor.app.ui.flash

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import xyz.belrolor.app.i18n.pick
import xyz.belrolor.app.ui.theme.Spacing

/**
 * Each lambda is built once as a property, so every call site receives the same instance instead
 * of creating a new lambda on each recomposition.
 */
public object FlashScreenSingletons {
    /** Retry button label. */
    public val retryLabel: @Composable RowScope.() -> Unit = {
        Text(pick("重试", "Retry"))
    }

    /** End-of-list footer. */
    public val noMoreItemsFooter: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = pick("没有更多了", "No more items"),
            modifier = Modifier.fillMaxWidth().padding(
                top = Spacing.md,
                bottom = Spacing.sm,
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
