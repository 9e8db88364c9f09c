/*
 * Renders report HTML in a Compose-hosted WebView sized to its content. It falls back to plain
 * text when a WebView cannot be created or its render process has died more than
 * RenderGoneRetryMax times. HtmlContent keys the AndroidView on the document and the render-loss
 * count. It hands its heightPx, viewRef and renderGone states to HtmlBodyViewClient, which writes
 * them back. Height starts from an estimate and is replaced by values that measureSettling gets by
 * running MEASURE_JS at each delay in MeasureLadderMs.
 */
package xyz.belrolor.app.ui.detail

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.viewinterop.AndroidView
import xyz.belrolor.app.ui.theme.Spacing
import xyz.belrolor.app.ui.theme.isLightSurface

/**
 * 把报告正文 HTML 放进 WebView 渲染;WebView 建不出来,或渲染进程没了超过 [RenderGoneRetryMax] 次,
 * 就改画纯文本([PlainBody])。
 *
 * 高度:先按 [estimateHeightPx] 估一个,页面加载完后用 JS 量 `#hv` 容器的真实高度再换上。
 */
@Composable
fun HtmlContent(
    html: String,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    // The scale is clamped, e.g. a system scale of 2.0 becomes 1.6. Because the document is
    // remembered on it, a scale change builds a new document, which resets height and retry state.
    val fontScale = density.fontScale.coerceIn(0.85f, 1.6f)
    val isDark = isDarkNow()
    val document = remember(html, fontScale, isDark) { htmlDocument(html, fontScale, isDark) }

    // Zero means not measured yet. Keying on document makes a new document start from the estimate
    // again.
    val heightPx = remember(document) { mutableIntStateOf(0) }
    // 当前这张正文的 WebView;渲染进程没了时清掉。
    val viewRef = remember { mutableStateOf<WebView?>(null) }
    // Zero means no width has been seen yet. It is not keyed on document, so the last width
    // carries over.
    var widthPx by remember { mutableIntStateOf(0) }
    // 渲染进程没了的次数,每次都重建一张 WebView。
    val renderGone = remember(document) { mutableIntStateOf(0) }
    // WebView 根本建不出来。
    var rendererUnavailable by remember(document) { mutableStateOf(false) }

    // With RenderGoneRetryMax 2, counts 0 to 2 still show a WebView (the first plus two rebuilds).
    // The third loss, count 3, switches to plain text.
    if (renderGone.intValue > RenderGoneRetryMax || rendererUnavailable) {
        PlainBody(html, modifier)
        return
    }

    // The document is part of the key too, so a new document gets a new WebView whose client
    // writes into this document's heightPx and renderGone.
    key(document, renderGone.intValue) {
    val measuredPx = heightPx.intValue
    // Until a positive measurement arrives, the estimate sizes the container.
    val px = if (measuredPx > 0) measuredPx else estimateHeightPx(html, fontScale)
    val contentDp = Dp(px.toFloat())

    AndroidView(
        modifier = modifier
            .fillMaxWidth()
            .height(contentDp)
            .onSizeChanged { size ->
                // 可用宽度一变,量出的高度作废,重新量。
                if (size.width > 0 && widthPx > 0 && size.width != widthPx) {
                    heightPx.intValue = 0
                    viewRef.value?.let { view -> measureSettling(view) { heightPx.intValue = it } }
                }
                widthPx = size.width
            },
        factory = { ctx ->
            val built = try {
            ReportBodyWebView(ctx).apply {
                // This is set before anything else, so a resize remeasure and the client's crash
                // check both see this view.
                viewRef.value = this
                settings.javaScriptEnabled = true
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                settings.domStorageEnabled = false
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                settings.setSupportZoom(false)
                isVerticalScrollBarEnabled = false
                isHorizontalScrollBarEnabled = false
                overScrollMode = View.OVER_SCROLL_NEVER
                setBackgroundColor(Color.TRANSPARENT)
                // The client gets the very same state objects, so its writes recompose this
                // composable.
                webViewClient = HtmlBodyViewClient(heightPx, viewRef, renderGone)
            }
            } catch (e: Throwable) {
                Log.w(TAG, "正文 WebView 建不出来（WebView 包缺失或正在更新），改画纯文本", e)
                rendererUnavailable = true
                null
            }
            built ?: View(ctx)
        },
        update = { view ->
            (view as? WebView)?.let { webView ->
                // 同一份文档只加载一次。
                if (webView.tag != document) {
                    webView.tag = document
                    webView.loadDataWithBaseURL(SITE_URL, document, "text/html", "utf-8", null)
                }
            }
        },
    )
    }
}

@Composable
fun PlainBody(
    html: String,
    modifier: Modifier = Modifier,
) {
    // Conversion runs once per html value, not on every recomposition.
    val text = remember(html) { plainBodyOf(html) }
    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            text = PlainBodyHint,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(Spacing.sm))
        Text(text = text, style = MaterialTheme.typography.bodyLarge)
    }
}

/** 把正文 HTML 粗略转成纯文本:块级结尾换行、去标签、解常见实体、压掉多余空行。 */
fun plainBodyOf(html: String): String {
    // Replacements run innermost first. Breaks and list-item ends become one newline and block
    // ends two, then all remaining tags are dropped. For example, <p>a<br>b</p> becomes a,
    // newline, b and two newlines.
    val stripped = Regex("<[^>]*>").replace(
        Regex("(?i)</(p|div|h1|h2|h3|h4|blockquote|figure|figcaption|tr|ul|ol)>").replace(
            Regex("(?i)</li>").replace(
                Regex("(?i)<br\\s*/?>").replace(html, "\n"),
                "\n",
            ),
            "\n\n",
        ),
        "",
    )
    // Numeric entities are decoded first and &amp; last, so &amp;lt; ends as the text &lt; rather
    // than <.
    val decoded = NumericEntity.replace(stripped) { m ->
        val code = m.groupValues[2].toIntOrNull(if (m.groupValues[1].isEmpty()) 10 else 16)
        // Group 1 holds x for hex, so &#65; and &#x41; both give A. Zero, values past U+10FFFF and
        // unparseable digits stay as written.
        if (code != null && code in 1..MAX_CODE_POINT) String(Character.toChars(code)) else m.value
    }
        .replace("&nbsp;", " ")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&quot;", "\"")
        .replace("&amp;", "&")
    // Trimming turns whitespace-only lines into empty ones, so the next step can collapse them.
    // For example, a followed by four newlines and b becomes a, two newlines, b.
    val lines = decoded.lineSequence().map { it.trim() }.joinToString("\n")
    return Regex("\n{3,}").replace(lines, "\n\n").trim()
}

// 按 measureLadderMs 的时间点反复量高度,等排版稳定下来。
internal fun measureSettling(view: WebView, onHeight: (Int) -> Unit) {
    // All delays are posted at once, so each is measured from this call, not from the previous
    // shot. A zero delay measures immediately on the caller's thread.
    val handler = Handler(Looper.getMainLooper())
    for (delayMs in MeasureLadderMs) {
        if (delayMs == 0L) {
            measureInto(view, onHeight)
        } else {
            handler.postDelayed({ measureInto(view, onHeight) }, delayMs)
        }
    }
}

@Composable
private fun isDarkNow(): Boolean =
    !MaterialTheme.colorScheme.background.isLightSurface()

private fun measureInto(view: WebView, onHeight: (Int) -> Unit) {
    try {
        view.evaluateJavascript(MEASURE_JS) { result ->
            // evaluateJavascript 回的是 JSON 字面量,字符串会带引号。
            val px = result?.trim()?.trim('"')?.toIntOrNull()
            // A null or non-numeric result, or 0 when #hv is absent, is ignored and the last
            // height stays.
            if (px != null && px > 0) onHeight(px)
        }
    } catch (t: Throwable) {
        Log.w(TAG, "量正文高度失败（WebView 已销毁或渲染进程已没），跳过这一枪", t)
    }
}

const val PlainBodyHint = "排版没能画出来，以下是纯文本正文"
const val RenderGoneRetryMax = 2

/**
 * Group 1 is the optional x and group 2 the digits. Hex letters also match the decimal form, but
 * &#1a; then fails toIntOrNull and stays as written.
 */
private val NumericEntity = Regex("&#(x?)([0-9a-fA-F]+);")

private const val MEASURE_JS =
    "(function(){var w=document.getElementById(\"hv\");return w?Math.ceil(w.getBoundingClientRect().height):0;})()"
private const val SITE_URL = "https://api.app.example"
private const val MAX_CODE_POINT = 0x10FFFF
private const val TAG = "HtmlContent"
