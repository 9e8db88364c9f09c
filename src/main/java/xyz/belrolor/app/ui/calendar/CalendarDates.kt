package xyz.belrolor.app.ui.calendar

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import xyz.belrolor.app.data.CalendarItem
import xyz.belrolor.app.i18n.AppLang
import xyz.belrolor.app.ui.common.epochDayOf
import xyz.belrolor.app.ui.theme.calendarCapsulePalette

// Pure helpers: date grouping on the Asia/Shanghai zone, the month query window
// (reused by the view-model), and the row model.

/** App timezone for calendar date grouping/labels. */
val CalendarZone: ZoneId = ZoneId.of("Asia/Shanghai")

/** Query window for a [YearMonth]. */
fun monthWindow(month: YearMonth): Pair<Instant, Instant> {
    // Gives a four-digit year, a dash and a two-digit month, the key the window helpers expect.
    val key = month.toString() // yyyy-MM
    // Instant.parse throws if either helper returns text that is not an ISO-8601 instant.
    return Instant.parse(calendarWindowFrom(key)) to Instant.parse(calendarWindowTo(key))
}

/** The calendar-day an item's [CalendarItem.eventTime] falls on. null ⇒ 无日期. */
fun dayOf(item: CalendarItem): LocalDate? = epochDayOf(item.eventTime)?.let(LocalDate::ofEpochDay)

/** Rearrange [items] (one month) into date-group rows and event rows. */
fun calendarRows(items: List<CalendarItem>, month: YearMonth): List<CalendarRow> {
    val key = month.toString() // yyyy-MM
    // The clock is read on every call, using CalendarZone rather than the device zone.
    val todayEpochDay = LocalDate.now(CalendarZone).toEpochDay()
    return calendarRowPlan(items, key, todayEpochDay, calendarCapsulePalette.size).map { ref ->
        if (ref.isDay) {
            // A day row carries the date plus the count the plan computed for it.
            CalendarRow.Day(LocalDate.ofEpochDay(ref.dayEpochDay), ref.count)
        } else {
            // itemIndex points into the same items list passed to the plan, so that list must not
            // change in between.
            CalendarRow.Event(items[ref.itemIndex])
        }
    }
}

/** Distance label for [date] relative to [today]. */
fun dayMark(date: LocalDate, today: LocalDate, lang: AppLang = AppLang.Zh): String =
    calendarDayMark(date.toEpochDay(), today.toEpochDay(), lang)

/** Initial scroll anchor for [rows], based on each row's day relative to [today]. */
fun todayAnchorIndex(rows: List<CalendarRow>, today: LocalDate): Int =
    calendarAnchorIndex(
        rows.map { row ->
            when (row) {
                is CalendarRow.Day -> row.date.toEpochDay()
                is CalendarRow.Event -> dayOf(row.item)?.toEpochDay() ?: Long.MIN_VALUE
            }
        },
        today.toEpochDay(),
    )
