/*
 * Renders a centred empty-state column: an icon inside a 72 dp filled circle, a title, then an
 * optional hint and an optional action slot. The hint and the action each add their own spacer
 * only when present, so leaving either out leaves no gap behind.
 */
package xyz.belrolor.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import xyz.belrolor.app.ui.theme.Spacing

/**
 * 统一空状态：圆形容器承托图标 + 主标题 + 可选副说明 + 可选动作。
 */
@Composable
fun EmptyState(
    icon: ImageVector,
    title: String,
    modifier: Modifier = Modifier,
    hint: String? = null,
    action: (@Composable () -> Unit)? = null,
) {
    // Reads the colour scheme once, so the circle fill, icon tint and hint colour all come from
    // the same theme.
    val c = MaterialTheme.colorScheme
    // Page-side padding comes after fillMaxWidth in the caller's modifier chain, so the content is
    // inset within the full width.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.pageSide),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(72.dp)
                .background(c.surfaceContainerHigh, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // A null content description makes the icon decorative; the title carries the meaning
            // for accessibility.
            Icon(icon, null, modifier = Modifier.size(30.dp), tint = c.primary)
        }
        Spacer(Modifier.height(Spacing.md))
        Text(
            title,
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
        )
        // A blank hint such as "  " counts the same as null, so no spacer or empty line is drawn
        // for it.
        if (!hint.isNullOrBlank()) {
            Spacer(Modifier.height(Spacing.xs))
            Text(
                hint,
                color = c.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
            )
        }
        // The action is invoked inside this column, so it is centred horizontally like the title.
        if (action != null) {
            Spacer(Modifier.height(Spacing.md))
            action()
        }
    }
}
