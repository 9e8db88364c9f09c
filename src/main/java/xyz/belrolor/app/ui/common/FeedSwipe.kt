package xyz.belrolor.app.ui.common

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.roundToInt

/** Horizontal distance a drag must cover before it counts as a tab swipe. */
val FeedSwipeMinDrag = 96.dp

const val FeedSlideMillis = 300

/**
 * Fraction of the measured width the content starts away from its resting place.
 */
const val FeedSlideSpan = 0.6f

/**
 * Makes a surface horizontally swipeable between tabs. A left swipe (toward a later tab) passes
 * `+1`, a right swipe `-1`. Vertical drags are untouched so list scrolling still works.
 */
@Composable
fun Modifier.feedSwipeTabs(enabled: Boolean, onSwipe: (direction: Int) -> Unit): Modifier {
    if (!enabled) return this
    val density = LocalDensity.current
    val minPx = with(density) { FeedSwipeMinDrag.toPx() }
    val latestOnSwipe by rememberUpdatedState(onSwipe)
    // Keyed on minPx so a density change restarts detection; the callback goes through
    // latestOnSwipe, so a new lambda takes effect without restarting.
    return pointerInput(minPx) {
        var dragTotal = 0f
        detectHorizontalDragGestures(
            onDragStart = { dragTotal = 0f },
            onDragCancel = { dragTotal = 0f },
            onDragEnd = {
                if (abs(dragTotal) >= minPx) {
                    // A left swipe (negative dx) advances to the later tab: +1, and vice versa.
                    latestOnSwipe(if (dragTotal < 0f) 1 else -1)
                }
                dragTotal = 0f
            },
            onHorizontalDrag = { _, dragAmount -> dragTotal += dragAmount },
        )
    }
}

/**
 * Slides the content in from the side it was swiped toward ([direction]: `+1` = swiped left, new
 * tab came from the right; `-1` = from the left). The animation runs when [key] changes.
 */
@Composable
fun Modifier.feedSlideIn(key: Any, direction: Int): Modifier {
    val offsetAnim = remember { Animatable(0f) }
    val widthPx = remember { mutableFloatStateOf(0f) }
    LaunchedEffect(key) {
        // The first composition also runs this effect, but the width is still 0 before
        // measurement, so the initial content appears without sliding; direction 0 never slides.
        if (direction == 0 || widthPx.floatValue <= 0f) return@LaunchedEffect
        // The offset is a signed fraction of the span: with a width of 1000 px and direction +1,
        // content starts 600 px to the right and eases back to 0.
        offsetAnim.snapTo(direction.toFloat())
        offsetAnim.animateTo(0f, tween(FeedSlideMillis, easing = FastOutSlowInEasing))
    }
    return this
        .onSizeChanged { widthPx.floatValue = it.width.toFloat() }
        .offset { IntOffset((offsetAnim.value * widthPx.floatValue * FeedSlideSpan).roundToInt(), 0) }
}
