package xyz.belrolor.app.ui.flash

/** The rendered banner slot size in dp, as computed by [bannerBoxSize]. */
data class BannerBox(val width: Double, val height: Double)
