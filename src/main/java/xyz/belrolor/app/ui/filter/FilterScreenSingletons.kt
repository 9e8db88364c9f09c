/*
 * Top-level composable lambdas, created once and shared by every use: a list-item divider and a
 * "clear all" label for row content.
 */
package xyz.belrolor.app.ui.filter

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Follows the current theme's outlineVariant color.
 */
private val itemDivider: @Composable LazyItemScope.() -> Unit = {
    HorizontalDivider(
        color = MaterialTheme.colorScheme.outlineVariant,
    )
}

private val clearAllLabel: @Composable RowScope.() -> Unit = {
    Text("清除全部")
}
