package xyz.belrolor.app.ui.flash

import xyz.belrolor.app.data.ContentItem

/** Feed items together with their read and saved marks. */
internal data class FeedMarks(
    val items: List<ContentItem>,
    val read: Set<String>,
    val saved: Set<String>,
)
