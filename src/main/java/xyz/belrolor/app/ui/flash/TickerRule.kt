package xyz.belrolor.app.ui.flash

import kotlin.math.roundToInt

const val MarketTickerLabel = "行业温度"

/** One full loop = one copy's distance + the gap before the next copy re-enters. */
fun tickerLoopPx(copyWidthPx: Float, gapPx: Float): Float = copyWidthPx + gapPx

/** Duration for [loopPx] at [speedPxPerSec]; 0 when either is not positive. */
fun tickerLoopDurationMs(loopPx: Float, speedPxPerSec: Float): Int {
    // Also keeps a zero speed from dividing into an infinite duration.
    if (loopPx <= 0f || speedPxPerSec <= 0f) return 0
    // E.g. a 300 px loop at 100 px/s gives 3000 ms; rounding keeps sub-millisecond remainders.
    return ((loopPx / speedPxPerSec) * 1000f).roundToInt()
}

/**
 * Whether the marquee runs at the given animator duration scale; at 0 (motion turned off)
 * it stays still.
 */
fun tickerScrolls(animatorDurationScale: Float): Boolean = animatorDurationScale > 0f
