/*
 * Wraps Material 3 buttons so they use the app's shared button shape, and provides a ripple-free
 * press area for bar items. The two button wrappers pass every argument straight to Material's
 * Button or TextButton and fix only the shape. BarPressCapsule sends clicks and reads pressed
 * state through one interaction source, and that state both tints the optional capsule and is
 * handed to the caller's content.
 */
package xyz.belrolor.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import xyz.belrolor.app.ui.theme.BarCapsuleAlpha
import xyz.belrolor.app.ui.theme.BarCapsuleHeight
import xyz.belrolor.app.ui.theme.barCapsuleInset
import xyz.belrolor.app.ui.theme.belrolorButtonShape

/**
 * Filled Material button that uses the app's shared button shape.
 */
@Composable
fun BelrolorButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit
) {
    // There is no shape parameter, so callers cannot override the shared shape.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = belrolorButtonShape,
        contentPadding = contentPadding,
        content = content
    )
}

/** Text button variant with the same shared button shape. */
@Composable
fun BelrolorTextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = ButtonDefaults.TextButtonContentPadding,
    content: @Composable RowScope.() -> Unit
) {
    // As with the filled button, the shape is fixed and every other argument is forwarded
    // unchanged.
    TextButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = belrolorButtonShape,
        contentPadding = contentPadding,
        content = content
    )
}

/**
 * Ripple-free clickable area for bar items. With [BarEcho.Wide] a full-width capsule is tinted
 * behind the content while pressed; [content] receives the current pressed state.
 */
@Composable
fun BarPressCapsule(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    hitTopPad: Dp = 0.dp,
    echo: BarEcho,
    content: @Composable (pressed: Boolean) -> Unit,
) {
    // remember keeps one source across recompositions; a new source on each recomposition would
    // drop an in-progress press.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    // Derived from the theme's onSurface color, so the tint follows the active color scheme.
    val paint = MaterialTheme.colorScheme.onSurface.copy(alpha = BarCapsuleAlpha)
    // clickable comes before padding, so the hitTopPad strip still receives taps while the
    // children are laid out below it; indication = null suppresses the ripple.
    Box(
        modifier
            .clickable(interactionSource = src, indication = null, onClick = onClick)
            .padding(top = hitTopPad),
        contentAlignment = Alignment.Center,
    ) {
        if (echo == BarEcho.Wide) {
            // Declared before the content box so it draws behind it; padding precedes clip, so the
            // capsule is inset by barCapsuleInset on each side, and it stays transparent while not
            // pressed.
            Box(
                Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .height(BarCapsuleHeight)
                    .padding(horizontal = barCapsuleInset)
                    .clip(CircleShape)
                    .background(if (pressed) paint else Color.Transparent, CircleShape))
        }
        // Uses the same horizontal inset as the capsule, so the content lines up with the tinted
        // area.
        Box(Modifier
            .align(Alignment.Center)
            .fillMaxWidth()
            .padding(horizontal = barCapsuleInset), contentAlignment = Alignment.Center) {
            // Receives the pressed state even when echo is not Wide, so content can restyle itself
            // without a capsule.
            content(pressed)
        }
    }
}
