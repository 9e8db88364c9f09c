/*
 * Holds composable lambdas as top-level values that render localized labels for the comment
 * section, each passing a Chinese and an English string to pick. The lambdas with a RowScope
 * receiver fit button content slots, and the ones without a receiver fit dialog titles, dialog
 * bodies and text-field placeholders.
 */
package xyz.belrolor.app.ui.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import xyz.belrolor.app.i18n.pick

internal val signInButtonText: @Composable (RowScope.() -> Unit) = { Text(pick("登录后参与讨论", "Sign in to join the discussion")) }

/**
 * Same text as deleteTextButton, but set in the labelMedium style instead of the default text
 * style.
 */
internal val deleteTextButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text(
        text = pick("删除", "Delete"),
        style = MaterialTheme.typography.labelMedium,
    )
}

internal val deleteTextButton: @Composable (RowScope.() -> Unit) = { Text(pick("删除", "Delete")) }

internal val cancelTextButton: @Composable (RowScope.() -> Unit) = { Text(pick("取消", "Cancel")) }

internal val deleteCommentQuestion: @Composable (() -> Unit) = { Text(pick("删除这条评论？", "Delete this comment?")) }

internal val cannotBeUndoneText: @Composable (() -> Unit) = { Text(pick("删除后无法恢复。", "This cannot be undone.")) }

internal val commentPlaceholder: @Composable (() -> Unit) = { Text(pick("说点什么…（最多 500 字）", "Say something… (up to 500 characters)")) }
