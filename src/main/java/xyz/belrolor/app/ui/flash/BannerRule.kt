package xyz.belrolor.app.ui.flash

import xyz.belrolor.app.data.OpsBanner

/** Rotating bundled topic-art backdrops, indexed by a slot's backdrop index. */
val bannerBackdropArts = listOf("banner_etf", "banner_rwa")

/** Built-in fallback topic slides, shown only when the operator provides no usable banner. */
val bannerFallbackRows =
    listOf(
        BannerRow("2026 全球加密 ETF 浪潮：传统金融的链上转身", "", "https://banner-home.example/", 0),
        BannerRow("RWA 代币化崛起：当房地产和国债走上链", "", "https://banner-home.example/", 1),
    )

/** Project the operator banner list to slots: only banners with a non-blank image are kept,
 * their fields trimmed, each with a backdrop index cycling through the arts ([i % size]).
 * No usable banner -> the built-in topic fallbacks. */
fun bannerRows(src: List<OpsBanner>): List<BannerRow> {
    val usable = src.filter { it.imageUrl.isNotBlank() }
    if (usable.isEmpty()) return bannerFallbackRows
    // The index restarts with every call, so three banners get backdrops 0, 1, 0.
    return usable.mapIndexed { i, b ->
        BannerRow(b.title.trim(), b.imageUrl.trim(), b.linkUrl.trim(), i % bannerBackdropArts.size)
    }
}

/** The rendered slot box. On a non-positive [ratio] or a viewport narrower than [wideBreakpoint]
 * the slot takes the full [available] width at [shortHeight]; on a wide viewport the height is
 * capped at a third of [viewportHeight] (but no less than [shortHeight]) and the width follows
 * from [ratio], never exceeding [available]. */
fun bannerBoxSize(available: Double, viewportHeight: Double, ratio: Double, shortHeight: Double, wideBreakpoint: Double): BannerBox {
    if (ratio <= 0 || available < wideBreakpoint) return BannerBox(available, shortHeight)
    // Wide: cap the HEIGHT, derive width from ratio.
    val h = (available / ratio).coerceAtMost((viewportHeight / 3).coerceAtLeast(shortHeight))
    return BannerBox((h * ratio).coerceAtMost(available), h)
}

/** Where to advance to next: wraps to 0 past the end. Null when there's fewer than two slides or
 * while scrolling. [BannerStep.jump] is true only for the wrap back to the start. */
fun bannerStep(current: Int, count: Int, isScrolling: Boolean): BannerStep? {
    if (count < 2 || isScrolling) return null
    // With count 3 and current 2 the next page is 0, which is flagged as a jump.
    val next = (current + 1) % count
    return BannerStep(next, next == 0)
}
