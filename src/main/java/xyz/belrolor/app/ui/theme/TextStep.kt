package xyz.belrolor.app.ui.theme

import androidx.compose.ui.unit.sp

/**
 * 全局字阶：保证 app 内文字大小一致。
 * 用法：Text(..., fontSize = TextStep.body)
 */
object TextStep {
    /**
     * Meta and Caption must stay below this size to remain secondary.
     */
    val body = 14.sp // 普通文字
    val row = 16.sp // 行项标题/数值
    val header = 18.sp // 标题
    val display = 22.sp // 大数字/大标题

    // ── 小字号 ──
    val meta = 11.sp // 极小辅助文字
    val caption = 12.sp // 说明文字
}
