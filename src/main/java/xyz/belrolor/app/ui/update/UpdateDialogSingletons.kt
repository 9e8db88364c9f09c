/*
 * Holds the fixed-text button labels that updateLabel maps each UpdateAction to; only Download
 * builds its own lambda. The labels are Chinese literals that don't go through pick, and internal
 * keeps them inside the module.
 */
package xyz.belrolor.app.ui.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared button label lambdas used by the update dialog.
 */
object UpdateDialogSingletons {

    /**
     * Each val is built once and holds one lambda, so every recomposition passes the same instance
     * into RowScope content slots, such as a Material3 Button's content.
     */
    object ButtonLabels {
        internal val okLabel: @Composable (RowScope.() -> Unit) = { Text("好") }

        internal val downloadInBrowserLabel: @Composable (RowScope.() -> Unit) = { Text("用浏览器下载") }

        internal val laterLabel: @Composable (RowScope.() -> Unit) = { Text("以后再说") }

        internal val goToSettingsLabel: @Composable (RowScope.() -> Unit) = { Text("去设置") }

        internal val retryLabel: @Composable (RowScope.() -> Unit) = { Text("重试") }

        /**
         * Shared by the secondary button of both the Downloading and the NeedPermission phases.
         */
        internal val cancelLabel: @Composable (RowScope.() -> Unit) = { Text("取消") }
    }
}
