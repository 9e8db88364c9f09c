/*
 * Connects a WebView's page-load and render-loss callbacks to Compose state owned by the parent
 * composable. onPageFinished starts the staged height measurement that writes heightPx.
 * onRenderProcessGone tears the view down, clears viewRef, zeroes heightPx and bumps renderGone.
 * Every navigation request is swallowed.
 */
package xyz.belrolor.app.ui.detail

import android.util.Log
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * 正文 WebView 用的 client。
 *
 * - 加载完成后量真实高度,回给父 composable 设置容器高度。
 * - 拦下所有导航。
 * - 渲染进程没了时摘掉并销毁这张 [WebView]、高度归零、交给父级重建。
 */
internal class HtmlBodyViewClient(
    private val heightPx: MutableIntState,
    private val viewRef: MutableState<WebView?>,
    private val renderGone: MutableIntState,
) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String?) {
        measureSettling(view) { heightPx.intValue = it }
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        // The logged count is the rebuild about to be triggered, one more than the current
        // renderGone value.
        Log.w("HtmlContent", "正文渲染进程没了（didCrash=${detail.didCrash()}），摘掉并销毁这一格，第 ${renderGone.intValue + 1} 次重建")
        (view.parent as? ViewGroup)?.removeView(view)
        view.destroy()
        // The identity check keeps a newer WebView's reference from being cleared when this
        // crashed view is no longer the current one.
        if (viewRef.value == view) viewRef.value = null
        heightPx.intValue = 0
        // 父级以 renderGone 为 key,加一就重建一张 WebView。
        renderGone.intValue += 1
        // Returning true tells WebView the app handled the loss, so the app process is not killed
        // with it.
        return true
    }

    override fun shouldOverrideUrlLoading(
        view: WebView,
        url: String?,
    ): Boolean {
        // 报告里的链接一律不在这里打开。
        return true
    }
}
