package xyz.belrolor.app.ui.common

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.unit.dp
import xyz.belrolor.app.ui.theme.Spacing
import xyz.belrolor.app.ui.theme.topBarInset
import kotlin.ranges.coerceIn

/** Duration of the spinner's visibility animation. */
const val PullFadeMillis = 160

/** The spinner grows in from this fraction of its final size rather than from
 *  nothing. */
const val PullSpinnerFromScale = 0.7f

/** Multiplier on `distanceFraction`; the spinner is fully visible once the
 *  pull reaches `1 / PullSpinnerFullAt` of the refresh threshold. */
const val PullSpinnerFullAt = 2f

/** The spinner's diameter, once fully grown. */
val PullSpinnerSize = 26.dp

/** The spinner's visibility, 0f..1f, derived straight from the pull gesture. */
internal fun pullSpinnerVisible(fraction: Float, refreshing: Boolean): Float =
    if (refreshing) 1f else (fraction * PullSpinnerFullAt).coerceIn(0f, 1f)

/** Maps a 0f..1f visibility to [PullSpinnerFromScale]..1f as a scale factor —
 *  the spinner grows into place alongside the fade. */
internal fun pullSpinnerScale(visible: Float): Float =
    PullSpinnerFromScale + (1f - PullSpinnerFromScale) * visible.coerceIn(0f, 1f)

/**
 * The progress spinner, pinned to the top center below the top bar. Its
 * opacity and scale follow [PullToRefreshState.distanceFraction]; during an
 * active refresh the visibility pins to 1f, ignoring the fraction.
 */
@Composable
internal fun BoxScope.FeedRefreshIndicator(state: PullToRefreshState, refreshing: Boolean) {
    // Aligned within the caller's BoxScope. The top padding keeps the spinner below the top bar
    // rather than under it.
    Box(
        Modifier
            .align(Alignment.TopCenter)
            .padding(top = topBarInset() + Spacing.sm),
        contentAlignment = Alignment.TopStart
    ) {
        // Because this animates toward the target, a finished refresh fades out over
        // PullFadeMillis instead of vanishing. Example: fraction 0.3 gives target 0.6, and any
        // fraction of 0.5 or more gives 1.
        val visible by animateFloatAsState(
            targetValue = pullSpinnerVisible(state.distanceFraction, refreshing),
            animationSpec = tween(PullFadeMillis),
            label = "ptr-visibility"
        )
        // Only compose the spinner once it is visibly faded in, so its
        // indeterminate animation doesn't run while it is hidden.
        if (visible > 0.001f) {
            // Scale only affects drawing, so the layout stays 26dp and the spinner doesn't shift
            // while it grows. At visible 0.6, scale is 0.7 + 0.3 × 0.6 = 0.88.
            CircularProgressIndicator(
                modifier = Modifier
                    .size(PullSpinnerSize)
                    .alpha(visible)
                    .scale(pullSpinnerScale(visible)),
                color = MaterialTheme.colorScheme.primary,
                strokeWidth = 2.dp
            )
        }
    }
}
