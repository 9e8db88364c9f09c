package xyz.belrolor.app.ui.share

/** 海报排版结果（像素）。 */
class PosterSettled(
    val bodyBottomPx: Float,
    val heightPx: Int,
    val footerTopPx: Float,
)
