package xyz.belrolor.app.ui.flash

/**
 * A normalized banner slot. [backdropIndex] selects one of the bundled backdrop arts.
 */
data class BannerRow(val title: String, val imageUrl: String, val linkUrl: String, val backdropIndex: Int)
