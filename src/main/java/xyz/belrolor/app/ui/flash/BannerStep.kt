package xyz.belrolor.app.ui.flash

/** The next banner page to show; [jump] is true only for the wrap back to the start. */
data class BannerStep(val page: Int, val jump: Boolean)
