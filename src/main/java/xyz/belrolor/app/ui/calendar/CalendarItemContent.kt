/*
 * Renders the calendar row at a given index, showing a day header or an event row whose label
 * comes from the bootstrap data.
 */
package xyz.belrolor.app.ui.calendar

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import xyz.belrolor.app.data.Bootstrap

internal class CalendarItemContent(private val items: List<CalendarRow>, private val bootstrap: Bootstrap, private val onOpen: (String) -> Unit) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be within items. A Day shows its date and count. An Event's click lambda
        // is remembered per onOpen and row, so recompositions reuse it until either changes.
        when (val row = items[index]) {
            is CalendarRow.Day -> DayHeader(row.date, row.count)
            is CalendarRow.Event -> CalendarEventRow(
                item = row.item,
                label = labelForCalendarRow(row.item.eventType, bootstrap),
                // Rows without a slug have nothing to open.
                onClick = if (row.item.slug.isEmpty()) null else remember(onOpen, row) { { onOpen(row.item.slug) } },
            )
        }
    }
}
