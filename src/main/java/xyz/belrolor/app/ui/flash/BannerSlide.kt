package xyz.belrolor.app.ui.flash

/** A rendered slide; [backdropRes] is the bundled backdrop resource drawn for it. */
data class BannerSlide(val title: String, val imageUrl: String, val linkUrl: String, val backdropRes: Int)
