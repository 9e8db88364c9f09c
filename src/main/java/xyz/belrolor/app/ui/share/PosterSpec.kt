package xyz.belrolor.app.ui.share

/** 海报的布局尺寸（像素）。 */
class PosterSpec(
    val widthPx: Int,
    val heightCapPx: Int,
    val cardInsetPx: Float,
    val paddingPx: Float,
    val titleTextPx: Float,
    val summaryTextPx: Float,
    val bodyTextPx: Float,
    val titleLines: Int,
    val summaryLines: Int,
    val bodyMaxLines: Int,
    val cardTopPx: Float,
    val iconTilePx: Float,
    val chipHPx: Float,
    val bodyPadTopPx: Float,
    val bandPadBottomPx: Float,
    val attributionGapPx: Float,
    val qrSizePx: Int,
    val qrPadPx: Float,
    val footBtnTopPx: Float,
    val footBtnHPx: Float,
    val qrPlatePx: Float,
    val footTextBottomPx: Float,
    val footerBlockPx: Float,
)
