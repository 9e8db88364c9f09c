package xyz.belrolor.app.ui.detail

import xyz.belrolor.app.data.ContentDetail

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
