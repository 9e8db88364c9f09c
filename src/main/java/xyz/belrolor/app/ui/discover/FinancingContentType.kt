package xyz.belrolor.app.ui.discover

// Content type for itemsIndexed: every item has the same (null) content type.
class FinancingContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // The index is still read, so an out-of-range i throws like the key.
        items[i]
        return null
    }
}
