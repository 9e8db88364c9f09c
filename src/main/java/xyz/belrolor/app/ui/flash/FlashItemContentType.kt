package xyz.belrolor.app.ui.flash

import xyz.belrolor.app.data.ContentItem

class FlashItemContentType(private val items: List<ContentItem>) : (Int) -> Any? {

    // No content type; the item is only looked up.
    override fun invoke(i: Int): Any? {
        // The lookup still throws for an index outside items.
        items[i]
        return null
    }
}
