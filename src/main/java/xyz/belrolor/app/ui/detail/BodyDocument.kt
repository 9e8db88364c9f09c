/*
 * Builds the themed HTML page for an article body, plus helpers around it. htmlDocument picks
 * light or dark colors, scales font sizes by fontScale and wraps the body in the div whose id is
 * BodyWrapId. estimateHeightPx gives a placeholder height from stripped text length until a real
 * measurement arrives. readingMinutes and ledeDuplicated work on Block lists rather than HTML.
 */
package xyz.belrolor.app.ui.detail

import kotlin.math.roundToInt
import xyz.belrolor.app.data.Block

/** 包裹正文的容器 id。 */
const val BodyWrapId = "hv"

/** 正文行高。 */
const val BodyLeading = 1.75f

/** 中文 16px 下约 20 字一行——高度估算用，不是排版用。 */
const val CharsPerLine = 20.0f

/** 测量阶梯，单位毫秒。 */
val MeasureLadderMs: List<Long> = listOf(0, 250, 600, 1200, 2000)

/**
 * 高度估算——测量没回报前的占位。不求准：按剥掉标签后的字符数估算，至少 200px。
 */
fun estimateHeightPx(html: String, fontScale: Float): Int {
    val text = html.replace(Regex("<[^>]+>"), "") // 剥标签，只数文字
    // Pixel height of one line; BodyLeading matches the 1.75 line-height in the page's body CSS.
    val px = (16 * fontScale * BodyLeading)
    // At fontScale 1 a line is 28px, so 400 chars give 20 lines, or 560px; 100 chars give 140px,
    // which is raised to the 200px floor.
    val lines = text.length / CharsPerLine * px
    return lines.roundToInt().coerceAtLeast(200)
}

/**
 * The body string goes in verbatim, and the #hv rule only reaches it while BodyWrapId stays "hv".
 */
fun htmlDocument(body: String, fontScale: Float, dark: Boolean): String {
    val ink = if (dark) "#F5F7FB" else "#12161C"
    val muted = if (dark) "#B9C4D6" else "#4A525E"
    val hairline = if (dark) "rgba(245,247,251,.10)" else "rgba(18,22,28,.06)"
    // 强调色：引用块的左边线
    val sep = if (dark) "#5BA2FF" else "#0A6AFE"
    // Only font sizes scale, and margins stay fixed; for example, scale 1.15 turns 16 into 18.4,
    // which rounds to 18.
    fun px(v: Float) = (v * fontScale).roundToInt()
    return """
<!doctype html><html><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<!-- 正文图 2026-10-16 起直接热链来源地址，不再走我们服务器上那层图片中转。中文源的图床
     普遍按 Referer 放行/拒绝：文档 origin 是 api.example，带过去就是替我们自己的域去讨
     人家的图，结果是一整页裂图。no-referrer 是让浏览器根本不发这个头——多数按 Referer 校验的
     图床对「没有来源」是放行的。这一枚 meta 只作用在这一份文档里的子资源，
     不影响 App 其余网络请求。 -->
<meta name="referrer" content="no-referrer">
<style>
:root{color-scheme:${if (dark) "dark" else "light"}}
body{margin:0;background:transparent;color:$ink;
 font:${px(16f)}px/1.75 -apple-system,"PingFang SC","Noto Sans SC",system-ui,sans-serif;
 word-wrap:break-word;overflow-wrap:anywhere}
h2{font-size:${px(18f)}px;font-weight:700;line-height:1.5;margin:24px 0 8px}
p{margin:0 0 16px;text-align:justify}
strong{font-weight:650}
ol{margin:0 0 16px;padding-left:22px}
li{margin:0 0 6px}
blockquote{margin:0 0 16px;padding:2px 0 2px 11px;background:transparent;
 border-left:2px solid $sep;border-radius:0;color:$ink;font-weight:600}
ul{margin:0 0 16px;padding-left:22px}
figure.fig{margin:0 0 16px}
figure.fig img{width:100%;border-radius:8px;display:block}
/* 首图不许切断顶部弥散：装机量到正文第一块是图的那些页，背景淡到一半就被图的上缘
   硬切（同一列纵向取色 Δ230），用户判「详情页背景还是直接截断的」。
   让图的上缘透明出去、淡出区从底下透上来。只钉 `:first-child`：文中的图不在这段里。 */
figure.fig:first-child img{-webkit-mask-image:linear-gradient(to bottom,transparent 0,#000 18%);
 mask-image:linear-gradient(to bottom,transparent 0,#000 18%)}
p.risk{margin:24px 0 0;padding:10px 0 0;background:transparent;border-top:1px solid $hairline;
 font-size:${px(12f)}px;color:$muted}
#hv{display:flow-root}
</style></head><body><div id="$BodyWrapId">$body</div></body></html>
""".trimIndent()
}

/** 阅读分钟数，至少 1 分钟。 */
fun readingMinutes(blocks: List<Block>): Int {
    // Counts block text plus each item's toString length; integer division means 1199 chars read
    // as 2 minutes.
    val chars = blocks.sumOf { it.x.length + it.items.sumOf { i -> i.toString().length } }
    return maxOf(1, chars / 400) // 按 400 字/分
}

/**
 * 正文里是否有 <p> 段落包含摘要开头的 20 字，即摘要段被正文重复了。
 * 摘要为空（去掉首尾空白后）一律不算重复。
 */
fun ledeDuplicated(summary: String, blocks: List<Block>): Boolean {
    // A summary shorter than 20 chars is matched whole; only blocks with t == "p" are checked, as
    // a case-sensitive substring.
    val head = summary.trim().take(20)
    if (head.isEmpty()) return false
    return blocks.any { it.t == "p" && it.x.contains(head) }
}
