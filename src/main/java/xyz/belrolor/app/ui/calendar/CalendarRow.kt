package xyz.belrolor.app.ui.calendar

import java.time.LocalDate

import xyz.belrolor.app.data.CalendarItem

/**
 * 「日历」页一屏可见行：[Day] 为日期分隔行，[Event] 为当日日历条目行。
 */
sealed interface CalendarRow {
    /** LazyColumn 稳定键：日期行 "d-yyyy-MM-dd"，条目行 "e-id"。 */
    val key: String

    /**
     * 日期分隔行。
     *
     * @param date   那天
     * @param count  当天条目数
     */
    data class Day(val date: LocalDate, val count: Int) : CalendarRow {
        /**
         * LocalDate.toString gives yyyy-MM-dd, which is the documented key form.
         */
        override val key: String get() = "d-$date"
    }

    /**
     * 当日日历条目行。
     *
     * @param item 该日历条目
     */
    data class Event(val item: CalendarItem) : CalendarRow {
        /**
         * The prefix keeps item keys apart from day keys.
         */
        override val key: String get() = "e-${item.id}"
    }
}
