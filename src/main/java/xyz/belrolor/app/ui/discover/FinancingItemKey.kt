package xyz.belrolor.app.ui.discover

// Item key for itemsIndexed: passes the index and the item to the key function.
class FinancingItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * items[i] throws out of range, so items must match the displayed list.
     */
    override fun invoke(i: Int): Any? = key(i, items[i])
}
