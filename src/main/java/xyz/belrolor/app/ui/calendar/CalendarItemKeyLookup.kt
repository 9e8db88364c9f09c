/*
 * Maps a row index to the key computed for that CalendarRow.
 */
package xyz.belrolor.app.ui.calendar

internal class CalendarItemKeyLookup(private val key: (CalendarRow) -> Any, private val items: List<CalendarRow>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
