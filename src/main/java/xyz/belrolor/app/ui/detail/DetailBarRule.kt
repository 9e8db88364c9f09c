package xyz.belrolor.app.ui.detail

const val PAGE_NAME_DETAIL = "正文"

/**
 * A blank or whitespace-only reported title keeps the page name in the bar.
 */
fun barTitleTakenFor(reported: String): Boolean = reported.isNotBlank()

fun barTitleText(taken: Boolean, articleTitle: String, pageName: String): String =
    if (taken) articleTitle else pageName

// The body takes over the bar once it has scrolled past the header plus padding.
fun detailBarTakenByBody(scrollPx: Int, headPx: Int, padPx: Int): Boolean =
    headPx > 0 && scrollPx >= headPx + padPx
