/*
 * Maps a row index to the content type computed for that CalendarRow.
 */
package xyz.belrolor.app.ui.calendar

internal class CalendarItemTypeLookup(private val contentType: (CalendarRow) -> Any?, private val items: List<CalendarRow>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
