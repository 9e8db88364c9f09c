package xyz.belrolor.app.ui.flash

import xyz.belrolor.app.data.ContentItem

/**
 * Opens the slug of the item captured at construction.
 */
internal class ArticleCardOpenAction(
    private val onOpen: (String) -> Unit,
    private val item: ContentItem,
) : () -> Unit {

    override fun invoke() {
        onOpen(item.slug)
    }
}
