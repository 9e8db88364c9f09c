package xyz.belrolor.app.ui.share

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import xyz.belrolor.app.i18n.pick

/**
 * Top-level cached composable lambdas.
 *
 * Used by [PosterScreen] (`Retry`, `Share`, `保存海报`, `分享`).
 */
object PosterScreenSingletons {
    /** PosterScreen "重试" / "Retry" text-button label. */
    internal val retryLambda: @Composable RowScope.() -> Unit = {
        Text(
            pick("重试", "Retry"),
            color = MaterialTheme.colorScheme.primary,
        )
    }

    /** PosterScreen "分享" / "Share" text-button label. */
    internal val shareLambda: @Composable RowScope.() -> Unit = {
        Text(
            pick("分享", "Share"),
            color = MaterialTheme.colorScheme.primary,
        )
    }

    /** PosterScreen "保存海报" text-button label. */
    internal val savePosterLambda: @Composable RowScope.() -> Unit = {
        Text("保存海报")
    }

    /** PosterScreen "分享" button label. */
    internal val shareButtonLambda: @Composable RowScope.() -> Unit = {
        Text("分享")
    }
}
