package xyz.belrolor.app.ui.theme

import androidx.compose.ui.unit.dp

/**
 * 间距刻度 · 步进 4dp。
 * 用法：Modifier.padding(horizontal = Spacing.md)
 */
object Spacing {
    val xs = 4.dp // 紧凑间距
    val sm = 8.dp // 小间距
    /**
     * pageSide aliases this value, so changing it also moves every page margin.
     */
    val md = 12.dp // 页面标准边距
    val lg = 16.dp // 大间距
    val xl = 20.dp // 特大间距
    val xxl = 24.dp

    /** 区块/页面内容的标准水平边距（= md） */
    val pageSide = md

    // ── 控件固定值 ──────────────────────────────────────────
    /** Chip 水平内边距 */
    val chipPadH = 6.dp
    /** Chip 小垂直内边距 */
    val chipPadV = 2.dp
    /** Chip 大垂直内边距 */
    val chipPadVLg = 6.dp
    /** 行级内容垂直内边距 */
    val rowV = 14.dp
}
