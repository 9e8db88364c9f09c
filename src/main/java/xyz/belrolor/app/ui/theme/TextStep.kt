package xyz.belrolor.app.ui.theme

import androidx.compose.ui.unit.sp

/**
 * 全局字阶：保证 app 内文字大小一致。
 * 用法：Text(..., fontSize = TextStep.Body)
 */
object TextStep {
    /**
     * Meta and Caption must stay below this size to remain secondary.
     */
    val Body = 14.sp // 普通文字
    val Row = 16.sp // 行项标题/数值
    val Header = 18.sp // 标题
    val Display = 22.sp // 大数字/大标题

    // ── 小字号 ──
    val Meta = 11.sp // 极小辅助文字
    val Caption = 12.sp // 说明文字
}
