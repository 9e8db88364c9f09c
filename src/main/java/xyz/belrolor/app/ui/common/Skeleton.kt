package xyz.belrolor.app.ui.common

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Band width as a share of each block's own width, so wide and narrow blocks get proportionate
 * highlights.
 */
private val SkeletonBandFraction = 0.55f
const val SkeletonCycleMs: Int = 1_200

private val SkeletonCorner = 6.dp

/**
 * Shared phase of every gradient skeleton. Remember one per list so all
 * cards shimmer in unison — a linear horizontal sweep of a light band
 * across the gray base.
 */
@Composable
fun rememberSkeletonPhase(): State<Float> {
    val transition = rememberInfiniteTransition(label = "skeleton")
    // Restart jumps from 1 back to 0, but the jump stays invisible because the band sits fully off
    // the block at both ends.
    return transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(SkeletonCycleMs, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "skeletonPhase",
    )
}

/**
 * One gradient skeleton block that fills a fraction of its parent's width,
 * so callers only have to choose a width fraction and a height.
 * @param phase Shared shimmer phase — all blocks in one screen share it.
 * @param widthFraction Fraction of the parent's width this block fills.
 * @param height This block's height.
 */
@Composable
fun SkeletonBar(
    phase: State<Float>,
    widthFraction: Float,
    height: Dp,
    modifier: Modifier = Modifier,
) {
    // Both gradient ends use the base color, and the default clamp mode extends them, so only the
    // band differs from the background.
    val base = MaterialTheme.colorScheme.surfaceContainerHighest
    val band = MaterialTheme.colorScheme.surfaceContainerHigh
    Box(
        modifier = modifier
            .fillMaxWidth(widthFraction)
            .height(height)
            .clip(RoundedCornerShape(SkeletonCorner))
            .background(base)
            .drawBehind {
                // Reading phase.value inside the draw lambda redraws each frame without
                // recomposing.
                val bandWidth = size.width * SkeletonBandFraction
                // Travel spans the width plus two band widths. For width 200 and band 110, the
                // center runs from -110 to 310 and reaches 100 at phase 0.5.
                val center = -bandWidth + phase.value * (size.width + bandWidth * 2f)
                drawRect(
                    brush = Brush.horizontalGradient(
                        colors = listOf(base, band, base),
                        startX = center - bandWidth / 2f,
                        endX = center + bandWidth / 2f,
                    ),
                )
            },
    )
}

/**
 * One gradient skeleton block at a fixed width/height (unlike
 * [SkeletonBar], which takes a width *fraction* of its parent).
 */
@Composable
fun SkeletonBox(
    phase: State<Float>,
    width: Dp,
    height: Dp,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = SkeletonCorner,
) {
    val base = MaterialTheme.colorScheme.surfaceContainerHighest
    val band = MaterialTheme.colorScheme.surfaceContainerHigh
    Box(
        modifier = modifier
            .size(width, height)
            .clip(RoundedCornerShape(cornerRadius))
            .background(base)
            .drawBehind {
                // Same sweep as SkeletonBar, but on a fixed width the band size is fixed too.
                val bandWidth = size.width * SkeletonBandFraction
                val center = -bandWidth + phase.value * (size.width + bandWidth * 2f)
                drawRect(
                    brush = Brush.horizontalGradient(
                        colors = listOf(base, band, base),
                        startX = center - bandWidth / 2f,
                        endX = center + bandWidth / 2f,
                    ),
                )
            },
    )
}
