/*
 * Tests the daily, calendar and paging rules as plain functions, without the UI. The markdown test
 * feeds one report through dailyBlocks and then checks the helpers that render bullets, inline
 * runs and tables. The calendar test works out the request window for a month and turns a mixed
 * list of events into day-header and event rows. The paging test passes view models fake loaders
 * that record each requested limit. Main is swapped for an unconfined dispatcher so every load
 * finishes before the next assertion.
 */
package xyz.belrolor.app.daily

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import xyz.belrolor.app.data.ActivityItem
import xyz.belrolor.app.data.CalendarItem
import xyz.belrolor.app.data.FinancingItem
import xyz.belrolor.app.ui.calendar.calendarAnchorIndexOf
import xyz.belrolor.app.ui.calendar.calendarRowPlan
import xyz.belrolor.app.ui.calendar.calendarTypesPresent
import xyz.belrolor.app.ui.calendar.calendarWindowFrom
import xyz.belrolor.app.ui.calendar.calendarWindowTo
import xyz.belrolor.app.ui.calendar.monthWindow
import xyz.belrolor.app.ui.daily.DailyBlock
import xyz.belrolor.app.ui.daily.DailyDivider
import xyz.belrolor.app.ui.daily.DailyRun
import xyz.belrolor.app.ui.daily.dailyBlocks
import xyz.belrolor.app.ui.daily.dailyInlineRuns
import xyz.belrolor.app.ui.daily.dailyLead
import xyz.belrolor.app.ui.discover.DiscoverViewModel
import xyz.belrolor.app.ui.discover.FinancingViewModel
import xyz.belrolor.app.ui.flash.dailyImportanceRank
import xyz.belrolor.app.ui.flash.dailyIsRiskNote
import xyz.belrolor.app.ui.flash.dailyTableRows

/** Pure rules under J5 (markdown blocks), J14 (window, Asia/Shanghai day grouping), J15/J16 (paging limits). */
class DailyRulesTest {
    @Test
    fun markdownBlocks() {
        // One line for each block kind: two heading levels, three bullet markers (-, * and •), a
        // quote, two divider spellings, a lone pipe line, a table with an alignment row and a
        // short row, and a risk note.
        val md = """
            # 日报
            ## 要闻
            - **比特币**：高位震荡
            * 星号
            • 圆点
            > 情绪谨慎
            ---
            ***
            | 只有一行 |
            正文
            | 重要性 | 标题 | 说明 |
            |:--|---|---|
            | 高 | ETF 流入 | 资金 |
            | 中 | 升级 |
            风险提示：不构成投资建议
        """.trimIndent()
        // The lone pipe line stays a Paragraph because no separator row follows it, and the short
        // row 中 | 升级 keeps its two cells without padding.
        assertEquals(
            listOf(
                DailyBlock.Heading(1, "日报"), DailyBlock.Heading(2, "要闻"),
                DailyBlock.Bullet("**比特币**：高位震荡"), DailyBlock.Bullet("星号"), DailyBlock.Bullet("圆点"),
                DailyBlock.Quote("情绪谨慎"), DailyDivider, DailyDivider, DailyBlock.Paragraph("| 只有一行 |"), DailyBlock.Paragraph("正文"),
                DailyBlock.Table(listOf("重要性", "标题", "说明"), listOf(listOf("高", "ETF 流入", "资金"), listOf("中", "升级"))),
                DailyBlock.Paragraph("风险提示：不构成投资建议"),
            ),
            dailyBlocks(md),
        )
        // Bold lead of a bullet: fullwidth or ASCII colon, blank body or no closing marks → no lead.
        assertEquals("**比特币**" to "高位震荡", dailyLead("**比特币**：高位震荡"))
        // A plain colon with spaces around it still splits: the lead is "**Tip**" and the body is
        // trimmed to "read on".
        assertEquals("**Tip**" to "read on", dailyLead("**Tip** : read on"))
        // Nothing after the colon means no lead.
        assertNull(dailyLead("**空**："))
        // Bold that never closes means no lead.
        assertNull(dailyLead("**未闭合：x"))
        // Bold that does not open the bullet means no lead.
        assertNull(dailyLead("普通 **粗**：x"))
        // Inline runs: bold, an unclosed mark stays plain, `[a] (b)` is no link.
        assertEquals(listOf(DailyRun("看 "), DailyRun("重点", bold = true), DailyRun(" 完")), dailyInlineRuns("看 **重点** 完", true))
        // The unclosed ** stays inside one plain run.
        assertEquals(listOf(DailyRun("x **y")), dailyInlineRuns("x **y", true))
        // The space between ] and ( keeps the whole text as one plain run.
        assertEquals(listOf(DailyRun("见 [a] (b)")), dailyInlineRuns("见 [a] (b)", true))
        // Table rows by header; short rows and a header without 标题 fall back; importance ranks.
        val rows = dailyTableRows(listOf("重要性", "标题", "说明"), listOf(listOf("高", "ETF 流入", "资金"), listOf("中", "升级")))
        assertEquals(listOf("高", "中"), rows.map { it.importance })
        assertEquals(listOf("ETF 流入", "升级"), rows.map { it.title })
        assertEquals(listOf("资金", ""), rows.map { it.note })
        // With no 标题 column the title comes from the 事件 cell, so the row reads "BTC".
        assertEquals("BTC", dailyTableRows(listOf("项目", "事件", "重要性"), listOf(listOf("", "BTC", "高"))).single().title)
        // "中高" ranks high, and the empty cell ranks low like 低.
        assertEquals(listOf("high", "mid", "low", "low", "high"), listOf("高", "中", "低", "", "中高").map(::dailyImportanceRank))
        // 风险提示 counts only at the start of the line.
        assertTrue(dailyIsRiskNote("风险提示：不构成投资建议") && !dailyIsRiskNote("正文风险提示"))
    }

    @Test
    fun calendarWindowAndDays() {
        // Month ±7 days, month start at 00:00 +08:00, in UTC; December rolls over; bad keys give "".
        assertEquals("2026-02-21T16:00:00Z", calendarWindowFrom("2026-03"))
        // 1 April 00:00 +08:00 is 2026-03-31T16:00Z, and seven days later is 2026-04-07T16:00Z.
        assertEquals("2026-04-07T16:00:00Z", calendarWindowTo("2026-03"))
        // The month after December is January 2027, so the end is 2026-12-31T16:00Z plus seven
        // days.
        assertEquals("2027-01-07T16:00:00Z", calendarWindowTo("2026-12"))
        // Month 13 and a key that is not a month both give empty strings.
        assertEquals("" to "", calendarWindowFrom("2026-13") to calendarWindowTo("x"))
        // monthWindow gives the same two bounds as Instants.
        assertEquals(Instant.parse("2026-02-21T16:00:00Z") to Instant.parse("2026-04-07T16:00:00Z"), monthWindow(YearMonth.of(2026, 3)))
        // Grouped by the Asia/Shanghai day, days ascending, items by time then id; other months dropped.
        fun item(id: Long, at: String, symbol: String = "S$id") = CalendarItem(id = id, eventTime = at, symbol = symbol)
        // In Shanghai time, 3 falls on 1 March at 00:30, 4 falls on 28 February at 23:59 and 5
        // falls on 1 April at 00:00, so 4 and 5 drop out. 6 cannot be parsed and drops out too. 1
        // and 2 share 1 March 09:00, and 7 sits at midnight on 5 March with a blank symbol.
        val items = listOf(
            item(2, "2026-03-01T09:00:00+08:00"),
            item(7, "2026-03-05T00:00:00+08:00", symbol = ""),
            item(3, "2026-02-28T16:30:00Z"),
            item(1, "2026-03-01T09:00:00+08:00"),
            item(4, "2026-02-28T15:59:00Z"),
            item(5, "2026-03-31T16:00:00Z"),
            item(6, "bad"),
        )
        // "Today" is 5 March 2026 as an epoch day.
        val today = LocalDate.of(2026, 3, 5).toEpochDay()
        val rows = calendarRowPlan(items, "2026-03", today, 4)
        // Day rows have keys d-<date> and event rows e-<id>. On 1 March, 3 at 00:30 comes first,
        // then 1 and 2, which share 09:00 and are ordered by id.
        assertEquals(listOf("d-2026-03-01", "e-3", "e-1", "e-2", "d-2026-03-05", "e-7"), rows.map { it.key })
        // Each day row counts its events: 3 on 1 March and 1 on 5 March.
        assertEquals(listOf(3, 1), rows.filter { it.isDay }.map { it.count })
        // Only the day row for "today" carries the 今天 mark.
        assertEquals(listOf("", "今天"), rows.filter { it.isDay }.map { it.mark })
        // The midnight event 7 reads 全天, while 3 at 00:30 keeps its clock time.
        assertEquals(listOf("00:30", "09:00", "09:00", "全天"), rows.filter { !it.isDay }.map { it.timeText })
        // An event with a blank symbol is titled 未命名.
        assertEquals("未命名", rows.last().title)
        // Today's anchor is index 4, the 5 March day row.
        assertEquals(4, calendarAnchorIndexOf(rows, today))
        // A day nine days later, past every row, anchors to index 5, the last row.
        assertEquals(5, calendarAnchorIndexOf(rows, today + 9))
        // Only listing and unlock come back, each once, and mainnet is not among them.
        assertEquals(listOf("listing", "unlock"), calendarTypesPresent(listOf("unlock", "mainnet", "listing", "unlock").map { CalendarItem(eventType = it) }))
    }

    @Test
    fun pagingLimits() {
        // The view models load on Dispatchers.Main. The unconfined dispatcher runs each load at
        // once, so the state can be asserted right after loadMore.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        try {
            // Records the limit passed to the loader on each request.
            val asked = mutableListOf<Int>()
            var events = listOf(ActivityItem(id = 1))
            val discover = DiscoverViewModel({ asked += it; events })
            repeat(12) { discover.loadMore() }
            // 120 first, +120 per load-more, capped at 1000, then no more requests.
            assertEquals(listOf(120, 240, 360, 480, 600, 720, 840, 960, 1000), asked)
            assertTrue(discover.state.value.atEnd)
            // Refresh clears atEnd.
            discover.refresh()
            assertTrue(!discover.state.value.atEnd)
            // From here on the loader returns no events.
            events = emptyList()
            discover.loadMore()
            discover.loadMore()
            // After the refresh, requests start again from 120 and then 240.
            assertEquals(listOf(120, 240), asked.drop(9))
            val fin = mutableListOf<Int>()
            // Financing pages hold one item each, and the recorded limits go into fin.
            val financing = FinancingViewModel({ fin += it; listOf(FinancingItem(1, "A", "", 0.0, "", "", "", 0L)) })
            repeat(6) { financing.loadMore() }
            // Steps of 50 stop at 200: six calls make four requests and leave the list at its end.
            assertEquals(listOf(50, 100, 150, 200), fin)
            assertTrue(financing.state.value.atEnd)
        } finally {
            // Restores Main so later tests do not run on the test dispatcher.
            Dispatchers.resetMain()
        }
    }
}
