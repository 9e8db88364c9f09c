/*
 * Turns a key function over index and item into an index-only key lookup on items.
 */
package xyz.belrolor.app.ui.flash

import xyz.belrolor.app.data.ContentItem

class FlashItemKey(
    private val key: (Int, ContentItem) -> Any?,
    private val items: List<ContentItem>,
) : (Int) -> Any? {

    override fun invoke(i: Int): Any? = key(i, items[i])
}
