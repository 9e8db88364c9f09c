/*
 * Shows a font size picker over the screen, reading the current choice from the container's
 * settings flow and writing a new choice back through the same settings object. A dimming layer
 * that closes the sheet on tap sits under a glass-styled column pinned to the bottom. Each option
 * row launches a coroutine that saves the option and then calls onDismiss.
 */
package xyz.belrolor.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.chrisbanes.haze.HazeState
import kotlinx.coroutines.launch
import xyz.belrolor.app.container
import xyz.belrolor.app.ui.common.dividerThickness
import xyz.belrolor.app.ui.theme.FontSizeOption
import xyz.belrolor.app.ui.theme.Spacing
import xyz.belrolor.app.ui.theme.BarBlurRadius
import xyz.belrolor.app.ui.theme.dividerColor
import xyz.belrolor.app.ui.theme.glassLayer
import xyz.belrolor.app.ui.theme.isLightSurface

/**
 * 字号选择底部弹层：单选列表（半透明背景 + 圆角顶角）。
 * 选中项显示 ✓；点选即持久化并关闭。
 */
private const val SheetScrimAlpha = 0.18f
private val SheetTopRadius = 24.dp
private val SheetCheckSize = 18.dp

/**
 * Truncates rather than rounds, since toInt drops the fraction: a scale of 1.25 gives 125.0 and
 * "125%", while 0.875 gives 87.5 and "87%".
 */
fun FontSizeOption.percentText(): String = "${(scale * 100f).toInt()}%"

@Composable
fun FontSizeSheet(
    haze: HazeState,
    hasSource: Boolean,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val container = context.container()
    // Until the flow emits, Standard counts as selected, so its check mark can show briefly before
    // the stored value arrives; collection pauses while the lifecycle is below STARTED.
    val fontSize by container.settings.fontSize
        .collectAsStateWithLifecycle(initialValue = FontSizeOption.Standard)
    // The scope belongs to this composition, so a save still running when the sheet leaves
    // composition is cancelled.
    val scope = rememberCoroutineScope()

    val colors = MaterialTheme.colorScheme
    // Picks the glass tint alpha below: 0.62 on a light background, 0.58 on a dark one.
    val isLight = colors.background.isLightSurface()
    val shape = RoundedCornerShape(topStart = SheetTopRadius, topEnd = SheetTopRadius)
    Box(modifier = modifier.fillMaxSize()) {
        // 点空白区关闭
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.scrim.copy(alpha = SheetScrimAlpha))
                .clickable(onClick = onDismiss),
        )
        // Modifier order matters: clip comes before glassLayer so the blur follows the rounded top
        // corners, and the paddings come after it so the glass spans the full width and extends
        // behind the navigation bar while the rows stay above it.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .clip(shape)
                .glassLayer(
                    haze = haze,
                    hasSource = hasSource,
                    tint = colors.background.copy(alpha = if (isLight) 0.62f else 0.58f),
                    blurRadius = BarBlurRadius,
                )
                .padding(horizontal = Spacing.pageSide)
                .navigationBarsPadding()
                .padding(bottom = Spacing.lg),
        ) {
            Spacer(Modifier.height(Spacing.lg))
            Text(
                text = "字号",
                style = MaterialTheme.typography.titleMedium,
                color = colors.onSurface,
            )
            Spacer(Modifier.height(Spacing.sm))
            // Rows follow the enum's declaration order, and a row is marked selected by equality
            // with the collected value.
            FontSizeOption.entries.forEachIndexed { index, option ->
                val selected = option == fontSize
                // Skipping index 0 puts dividers only between rows, never above the first one.
                if (index > 0) {
                    HorizontalDivider(thickness = dividerThickness, color = dividerColor())
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(MaterialTheme.shapes.small)
                        .clickable {
                            // onDismiss is called only after setFontSize returns, so the sheet
                            // stays open while the write is in progress.
                            scope.launch {
                                container.settings.setFontSize(option)
                                onDismiss()
                            }
                        }
                        .padding(vertical = Spacing.md),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weight takes all spare width, pushing the percentage and check mark to
                    // the row's end edge.
                    Text(
                        text = option.label,
                        style = MaterialTheme.typography.bodyLarge,
                        color = colors.onSurface,
                        modifier = Modifier.weight(1f),
                    )
                    Text(
                        text = option.percentText(),
                        style = MaterialTheme.typography.labelMedium,
                        color = colors.onSurfaceVariant,
                    )
                    // The spacer is added only together with the icon, so in unselected rows the
                    // percentage sits flush at the end.
                    if (selected) {
                        Spacer(Modifier.width(Spacing.sm))
                        Icon(
                            imageVector = Icons.Filled.Check,
                            contentDescription = "已选",
                            tint = colors.primary,
                            modifier = Modifier.size(SheetCheckSize),
                        )
                    }
                }
            }
            Spacer(Modifier.height(Spacing.sm))
        }
    }
}
