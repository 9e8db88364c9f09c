package xyz.belrolor.app.ui.detail

import android.content.Context
import android.view.MotionEvent
import android.webkit.WebView

/*
 * ReportBodyWebView — a WebView that refuses touch, so the surrounding screen
 * keeps handling scrolling wherever the finger lands on the report.
 */
@android.annotation.SuppressLint("ViewConstructor")
internal class ReportBodyWebView(context: Context) :
    WebView(context) {
    // Touch is never handled here.
    override fun onTouchEvent(event: MotionEvent): Boolean = false
}
