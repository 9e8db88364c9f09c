package xyz.belrolor.app.ui.common

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/** Shown when no app can open a web link; the link has been copied instead. */
const val NO_BROWSER_TOAST = "这台设备没有可用的浏览器，链接已复制"

/**
 * Shown when a link that isn't a web page is tapped: it is copied to the clipboard instead of
 * being handed to a browser.
 */
const val NOT_WEB_TOAST = "这不是网页地址，已复制到剪贴板"

/** True for http and https links. */
fun isWebScheme(url: String): Boolean {
    val lower = url.trim().lowercase()
    return lower.startsWith("http://") || lower.startsWith("https://")
}

/**
 * Starts [intent] but never throws — when nothing can handle it, the user gets [failureToast]
 * instead of a crash.
 */
fun runImplicit(context: Context, intent: Intent, failureToast: String) {
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, failureToast, Toast.LENGTH_LONG).show()
    }
}

/** Copies [url] to the clipboard (no-op when there is no clipboard service). */
fun copyLink(context: Context, url: String) {
    val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    manager.setPrimaryClip(ClipData.newPlainText(url, url))
}

fun openWebpage(context: Context, url: String) {
    if (url.isBlank()) return
    // A link that isn't a web page is copied to the clipboard with a toast rather than dispatched.
    if (!isWebScheme(url)) {
        copyLink(context, url)
        Toast.makeText(context, NOT_WEB_TOAST, Toast.LENGTH_LONG).show()
        return
    }
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()).normalizeScheme()))
    } catch (_: ActivityNotFoundException) {
        copyLink(context, url)
        Toast.makeText(context, NO_BROWSER_TOAST, Toast.LENGTH_LONG).show()
    }
}

fun noMailToast(to: String): String = noMailToastText(to)
