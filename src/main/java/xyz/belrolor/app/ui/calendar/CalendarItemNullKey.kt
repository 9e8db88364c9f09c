/*
 * Ignores its argument and returns null for every item passed in.
 */
package xyz.belrolor.app.ui.calendar

internal class CalendarItemNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
