package xyz.belrolor.app.ui.share

/**
 * 海报排版尺寸：标题行高、摘要停靠、正文行高、各段起点与正文预算，
 * 全由 [posterMeasure] 一次算出。
 */
class PosterLayout(
    val titleLhPx: Float,
    val summaryLhPx: Float,
    val bodyLhPx: Float,
    val bandBottomPx: Float,
    val chipTopPx: Float,
    val titleTopPx: Float,
    val summaryTopPx: Float,
    val bodyTopPx: Float,
    /** 除正文行以外刚性块的总高(px) —— 正文预算与终版高的公共基数，只算一次。 */
    val fixedWithoutBodyPx: Float,
    val bodyBudget: Int,
    /** 页脚刚性块基准高。 */
    val footerBlockPx: Float,
)
