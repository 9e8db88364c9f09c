package xyz.belrolor.app.ui.auth

import androidx.compose.ui.unit.dp

/**
 * The wash fades from 0.16 accent alpha to fully transparent over 55% of screen height. On an
 * 800dp screen it ends 440dp down.
 */
object LoginStyle {
    /** 品牌角标的尺寸。 */
    val loginBrandMark = 56.dp

    /** 入口按钮的图标尺寸。 */
    val loginEntryIcon = 22.dp

    /** 入口按钮里 Google / 邮箱图形的尺寸（图形按 24 的方框画）。 */
    val loginMarkSize = 24.dp

    /** 入口按钮的高度。 */
    val loginEntryHeight = 52.dp

    /** 主按钮（如「发送」）的高度。 */
    val loginPrimaryHeight = 56.dp

    /** The sign-in card's corner radius. */
    val loginCardRadius = 20.dp

    /** The low-contrast card's inner padding. */
    val loginQuietPadding = 18.dp

    /** The low-contrast card's corner radius. */
    val loginQuietRadius = 16.dp

    /** 静默展示卡与入口块之间的纵向留白。 */
    val loginQuietGap = 44.dp

    /** 底部脚注上方的纵向留白。 */
    val loginFootGap = 32.dp

    /** 背景渐变 wash 顶部的强调色不透明度。 */
    const val LoginWashTopAlpha = 0.16f

    /** 背景渐变 wash 底部的不透明度。 */
    const val LoginWashBottomAlpha = 0f

    /** 背景渐变 wash 占屏幕高度的比例。 */
    const val LoginWashHeightRatio = 0.55f
}
