package xyz.belrolor.app.ui.detail

import android.content.Context
import android.content.Intent

import xyz.belrolor.app.data.ContentDetail
import xyz.belrolor.app.ui.common.runImplicit
import xyz.belrolor.app.ui.share.PosterNoAppToast

/** Sign-off appended to every shared text. */
const val SHARE_SIGNATURE = "哈希视野整理"

/** Label of the share action. */
const val DETAIL_SHARE_LABEL = "分享"

/** Label of the font-size action. */
const val DETAIL_FONT_LABEL = "字号"

/** Marks the currently selected font-size option. */
const val DETAIL_FONT_SELECTED_HINT = "已选"

/** A piece's web page: [base] and [slug] joined by a slash. */
fun pageUrl(base: String, slug: String): String = "$base/$slug"

/**
 * The plain text shared out for a piece: title, summary (if not blank), the
 * web page, and a signature.
 */
fun buildShareText(d: ContentDetail, page: String): String =
    buildString {
        appendLine(d.title)
        // A blank summary drops its blank line too, leaving one blank line between title and page.
        if (d.summary.isNotBlank()) {
            appendLine()
            appendLine(d.summary)
        }
        appendLine()
        append(page)
        // Title "A", summary "B" and page "u" give "A\n\nB\n\nu\n\n" followed by the signature,
        // with no final newline.
        append("\n\n")
        append(SHARE_SIGNATURE)
    }

/** The site the shared links and the poster's QR point at. */
const val DetailWebBase = "https://poster-site.example"

/** A piece's web page, the address shared out with it. */
fun detailPageUrl(d: ContentDetail): String = pageUrl(DetailWebBase, d.slug)

/**
 * Shares the piece as plain text (title, summary, web page, signature) through the system share
 * sheet; with no app to receive it, a toast says so.
 */
fun shareDetailUrl(context: Context, d: ContentDetail) {
    val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, d.title)
        .putExtra(Intent.EXTRA_TEXT, buildShareText(d, detailPageUrl(d)))
    runImplicit(context, Intent.createChooser(intent, DETAIL_SHARE_LABEL), PosterNoAppToast)
}
